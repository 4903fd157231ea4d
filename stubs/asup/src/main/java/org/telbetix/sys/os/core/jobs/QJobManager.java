/*
 * Plain stand-in of the Asup runtime: creates, finds and ends jobs. A job is created only for a known user
 * profile (and, when a password is given, only if it matches).
 */
package org.telbetix.sys.os.core.jobs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.telbetix.sys.rt.core.auth.QAuthenticationManager;

public class QJobManager {

	private final QAuthenticationManager iAuthenticationManager;
	private final AtomicInteger iNumber = new AtomicInteger();
	private final Map<String, QJob> iJobs = new ConcurrentHashMap<String, QJob>();

	public QJobManager(QAuthenticationManager aAuthenticationManager) {
		iAuthenticationManager = aAuthenticationManager;
	}

	/** aPassword null: no sign-on check (job started for the user by the system) */
	public QJob create(String aUser, String aPassword) {
		if (!iAuthenticationManager.existsUser(aUser))
			throw new IllegalArgumentException("User profile " + aUser + " not found");
		if (aPassword != null && !iAuthenticationManager.checkUser(aUser, aPassword))
			throw new SecurityException("Password not correct for user profile " + aUser);
		QJob vJob = new QJob(iNumber.incrementAndGet(), aUser.trim().toUpperCase());
		iJobs.put(vJob.getJobID(), vJob);
		return vJob;
	}

	/** null if no active job has that ID */
	public QJob lookup(String aJobID) {
		return aJobID == null ? null : iJobs.get(aJobID);
	}

	public void close(QJob aJob) {
		aJob.end();
		iJobs.remove(aJob.getJobID());
	}
}
