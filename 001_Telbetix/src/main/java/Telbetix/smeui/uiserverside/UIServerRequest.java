package Telbetix.smeui.uiserverside;

import Telbetix.smec_s.net.NetDataField;
import Telbetix.smec_s.net.NetDataFieldException;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommon.UIQueueService;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Richiesta a un server Loocup sulla sua coda ESTC: lo stesso tracciato delle richieste FUN
 * (testata di 1000 caratteri di UIQueueService, poi l'input). Si costruisce da una funzione
 * (LoocupServerDispatcher) o dal testo letto dalla coda (UILoocupServer).
 */
public class UIServerRequest extends UIQueueService {

	/** Richiesta letta dalla coda: i campi della testata sono ripuliti dagli spazi. */
	public UIServerRequest(String aRequest) {
		String vReq = aRequest == null ? "" : aRequest;
		int vPos = 0;
		NetDataField[] vFields = getInputDataFields();
		for (int i = 0; i < vFields.length - 1; i++) {
			int vEnd = Math.min(vReq.length(), vPos + vFields[i].getLength());
			String vValue = vPos < vEnd ? vReq.substring(vPos, vEnd).trim() : "";
			try {
				vFields[i].setValue(vValue);
			} catch (NetDataFieldException vExc) {
				LogManager.error(vExc.getMessage());
			}
			vPos += vFields[i].getLength();
		}
		setInput(vPos < vReq.length() ? vReq.substring(vPos) : "");
	}

	/** Richiesta di un solo blocco (FINE) per la funzione data. */
	public UIServerRequest(UIFunInputStructure aFunInpStr) {
		this("");
		setTipoMessaggio("JS");
		setMessaggio(aFunInpStr.getMessaggio());
		setProgramma(aFunInpStr.getProgramma());
		setFunzione(aFunInpStr.getFunzione());
		setMetodo(aFunInpStr.getMetodo());
		setTipo1(aFunInpStr.getTipoOggetto1());
		setParametro1(aFunInpStr.getParametroOggetto1());
		setCodice1(aFunInpStr.getCodiceOggetto1());
		setTipo2(aFunInpStr.getTipoOggetto2());
		setParametro2(aFunInpStr.getParametroOggetto2());
		setCodice2(aFunInpStr.getCodiceOggetto2());
		setTipo3(aFunInpStr.getTipoOggetto3());
		setParametro3(aFunInpStr.getParametroOggetto3());
		setCodice3(aFunInpStr.getCodiceOggetto3());
		setTipo4(aFunInpStr.getTipoOggetto4());
		setParametro4(aFunInpStr.getParametroOggetto4());
		setCodice4(aFunInpStr.getCodiceOggetto4());
		setTipo5(aFunInpStr.getTipoOggetto5());
		setParametro5(aFunInpStr.getParametroOggetto5());
		setCodice5(aFunInpStr.getCodiceOggetto5());
		setTipo6(aFunInpStr.getTipoOggetto6());
		setParametro6(aFunInpStr.getParametroOggetto6());
		setCodice6(aFunInpStr.getCodiceOggetto6());
		setParametro(aFunInpStr.getParametro());
		setServer(aFunInpStr.getServer());
		setClient(aFunInpStr.getClient());
		setSetupRichiesto(aFunInpStr.getSetupFunzione());
		setModoGrafico(aFunInpStr.getModoGrafico());
		setMsgCont("FINE");
		setInput(aFunInpStr.getInput());
	}

	/** Testata a larghezza fissa seguita dall'input. */
	@Override
	public String toString() {
		return getHeader() + getInput();
	}
}
