package Telbetix.smec_s.net.asup;

import Telbetix.smec_s.net.AbstractConnectionObject;

import org.telbetix.sys.os.core.jobs.QJob;

/**
 * Connessione al runtime Asup: il lavoro (job) aperto per l'utente, nel cui contesto girano le
 * chiamate a programma e le operazioni sulle code.
 */
public class AsupConnectionObject extends AbstractConnectionObject {

	private QJob iJob = null;

	public AsupConnectionObject(String aCodiceConnessione) {
		super(aCodiceConnessione);
	}

	public QJob getJob() {
		return iJob;
	}

	public void setJob(QJob aJob) {
		iJob = aJob;
	}

	public String getJobID() {
		return iJob.getJobID();
	}
}
