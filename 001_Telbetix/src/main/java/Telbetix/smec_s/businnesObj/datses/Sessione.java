package Telbetix.smec_s.businnesObj.datses;

/**
 * Sessione di lavoro sul server: codice sessione, codice univoco di lavoro e ambiente.
 */
public class Sessione {

	private String iSessionID;
	private String iWorkID;
	private String iAmbiente;

	public Sessione(String aSessionID, String aWorkID, String aAmbiente) {
		iSessionID = aSessionID;
		iWorkID = aWorkID;
		iAmbiente = aAmbiente;
	}

	public String getSessionID() {
		return iSessionID;
	}

	public String getWorkID() {
		return iWorkID;
	}

	public String getAmbiente() {
		return iAmbiente;
	}
}
