/*
 * Plain stand-in of the Asup runtime: a job, i.e. the work context of one user.
 * The job ID starts with the 8-digit job number, so its first 8 characters are unique.
 */
package org.telbetix.sys.os.core.jobs;

public class QJob {

	private final String iJobID;
	private final String iUser;
	private volatile boolean iActive = true;

	QJob(int aNumber, String aUser) {
		iUser = aUser;
		iJobID = String.format("%08d/%s", aNumber, aUser);
	}

	public String getJobID() {
		return iJobID;
	}

	public String getJobUser() {
		return iUser;
	}

	public boolean isActive() {
		return iActive;
	}

	void end() {
		iActive = false;
	}
}
