package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.businnesObj.datses.Sessione;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.session.LoocupSession;

import java.util.Arrays;
import java.util.Vector;

/**
 * Gestisce le sessioni, sia master che secondarie, di una connessione Java
 * 
 */
public class AS400Session {
	private static AS400Session iAS400Session;
	LoocupSession ls = null;
	String iAmbiente = null;
	int iSessionCounter = 0;
	String iCodConnAS400Master = null;
	String iUniqueWorkID = null;
	String[] iCodConnAS400Secondarie = null;

	public AS400Session(LoocupSession aLoocupSession) {
		this.ls = aLoocupSession;
		iCodConnAS400Secondarie = new String[25];
		Sessione vSessione = AbstractNetServer.getInstance().creaAmbienteBase(ls.getCodiceConnessione());
		iCodConnAS400Master = vSessione.getSessionID();
		iUniqueWorkID = vSessione.getWorkID();
		iAmbiente = vSessione.getAmbiente();
		AbstractNetServer.getInstance().preloadQueue(ls.getCodiceConnessione(), "SMEUPUIDQ", "ECTS" + iCodConnAS400Master);
		AbstractNetServer.getInstance().preloadQueue(ls.getCodiceConnessione(), "SMEUPUIDQ", "ESTC" + iCodConnAS400Master);
	}

	/**
	 * Crea e conserva una sessione Java verso AS/400
	 * 
	 * @return
	 */
	public String creaSessioneSecondaria() {
		String vSecSessionID = AbstractNetServer.getInstance().creaSessioneSecondaria(ls.getCodiceConnessione(), iUniqueWorkID, ls.getEnvironmentCode());
		if (StringUtility.isNotEmpty(vSecSessionID)) {
			AbstractNetServer.getInstance().preloadQueue(ls.getCodiceConnessione(), "SMEUPUIDQ", "MCTS" + vSecSessionID);
			AbstractNetServer.getInstance().preloadQueue(ls.getCodiceConnessione(), "SMEUPUIDQ", "ICTS" + vSecSessionID);
			AbstractNetServer.getInstance().preloadQueue(ls.getCodiceConnessione(), "SMEUPUIDQ", "ISTC" + vSecSessionID);
			if (iSessionCounter == iCodConnAS400Secondarie.length) {
				iCodConnAS400Secondarie = Arrays.copyOf(iCodConnAS400Secondarie, iCodConnAS400Secondarie.length * 2);
			}
			iSessionCounter++;
			iCodConnAS400Secondarie[iSessionCounter - 1] = vSecSessionID;
		}
		return vSecSessionID;
	}

	/**
	 * Chiude una sessione secondaria per AS/400 con il codice passato
	 * 
	 * @param aSecSessionID
	 */
	public void chiudiSessioneSecondaria(String aSecSessionID) {
		AbstractNetServer.getInstance().chiudiSessioneSecondaria(ls.getCodiceConnessione(), iUniqueWorkID, aSecSessionID);
		if (StringUtility.isNotEmpty(aSecSessionID)) {
			AbstractNetServer.getInstance().unloadQueue(ls.getCodiceConnessione(), "SMEUPUIDQ", "MCTS" + aSecSessionID);
			AbstractNetServer.getInstance().unloadQueue(ls.getCodiceConnessione(), "SMEUPUIDQ", "ICTS" + aSecSessionID);
			AbstractNetServer.getInstance().unloadQueue(ls.getCodiceConnessione(), "SMEUPUIDQ", "ISTC" + aSecSessionID);
		}
		// scorri le sessioni secondarie e copia tutte le sessioni attive su un
		// vettore temporaneo, tranne quella passata
		for (int i = 0; i < iCodConnAS400Secondarie.length; i++) {
			if (aSecSessionID != null && aSecSessionID.equals(iCodConnAS400Secondarie[i])) {
				String[] vTemp = new String[iCodConnAS400Secondarie.length];
				for (int j = 0; j < i; j++) {
					vTemp[j] = iCodConnAS400Secondarie[j];
				}
				for (int k = i + 1; k < iCodConnAS400Secondarie.length; k++)
					vTemp[k - 1] = iCodConnAS400Secondarie[k];
				iCodConnAS400Secondarie = vTemp;
				iSessionCounter--;
			}
		}
	}

	/**
	 * return Codice sessione attiva
	 * 
	 * @return
	 */
	public String getCodiceSessione() {
		return ls.getCodiceConnessione();
	}

	/**
	 * return Codice ambiente attivo sessione attiva
	 * 
	 * @return
	 */
	public String getAmbiente() {
		return iAmbiente;
	}

	/**
	 * return codice connessione AS/400 Master
	 * 
	 * @return
	 */
	public String getCodConnAS400Master() {
		return iCodConnAS400Master;
	}

	/**
	 * return codice univoco delle sessioni di lavoro
	 * 
	 * @return
	 */
	public String getUniqueWorkID() {
		return iUniqueWorkID;
	}

	/**
	 * return codice connessione AS/400 secondarie
	 * 
	 * @return
	 */
	public String[] getCodConnAS400Secondarie() {
		return iCodConnAS400Secondarie;
	}

	/**
	 * Disconnette tutte le sessioni associate al Profilo
	 */
	public void disconnectAll() {
		AbstractNetServer.getInstance().disconnect(ls.getCodiceConnessione(), true);
	}

	/**
	 * return Tutte le code associate alle sessioni di questo profilo
	 * 
	 * @return
	 */
	public Vector<String> getQueuesNames() {
		Vector<String> vQueuesNames = new Vector<String>();
		vQueuesNames.add("ECTS" + getCodConnAS400Master());
		vQueuesNames.add("ESTC" + getCodConnAS400Master());
		for (int i = 0; i < iSessionCounter; i++) {
			vQueuesNames.add("MCTS" + iCodConnAS400Secondarie[i]);
			vQueuesNames.add("ICTS" + iCodConnAS400Secondarie[i]);
			vQueuesNames.add("ISTC" + iCodConnAS400Secondarie[i]);
		}
		return vQueuesNames;
	}

	/**
	 * return numero sessioni AS/400 secondarie
	 * 
	 * @return
	 */
	public int countConnAS400Secondarie() {
		return iSessionCounter;
	}

	/**
	 * Override del toString
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(" Cod.Sessione    :").append(getCodiceSessione());
		b.append("\n Cod.Conn. Master:").append(getCodConnAS400Master());
		b.append("\n Ambiente        :").append(getAmbiente());

		b.append("\n num sess. secondarie: ").append(countConnAS400Secondarie());
		if (countConnAS400Secondarie() > 0) {
			for (int i = 0; i < countConnAS400Secondarie(); i++) {
				b.append("\n\t cod sess. second:").append(getCodConnAS400Secondarie()[i]);
			}
		}
		return b.toString();
	}

}
