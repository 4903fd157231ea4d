/*
 * Builds a function string for the LOA10_SE list service, sends it through UIXmlService on the
 * master session of the connection, and turns each Oggetto element of the returned XML into an
 * Oggetto. The aInizio and aNumero paging is applied here, on the elements received. Any exception
 * is logged, and the call returns whatever was collected up to that point.
 */
package Telbetix.smec_s.businnesObj.oggetti;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

/**
 * Lettura dal server degli oggetti di un tipo e parametro (es. IU/utente = ambienti dell'utente)
 * con il servizio di elenco oggetti LOA10_SE.
 */
public class GestoreOggetti {

	private String iCodiceConnessione;
	private String iTipo;
	private String iParametro;

	public GestoreOggetti(String aCodiceConnessione, String aTipo, String aParametro) {
		iCodiceConnessione = aCodiceConnessione;
		iTipo = aTipo;
		iParametro = aParametro;
	}

	/**
	 * Oggetti il cui codice parte da aCodiceDa (vuoto = tutti), con filtro sul testo aFiltro;
	 * aInizio/aNumero limitano l'elenco (0 = nessun limite).
	 */
	public Vector<Oggetto> readAll(String aCodiceDa, String aFiltro, int aInizio, int aNumero) {
		Vector<Oggetto> vResult = new Vector<Oggetto>();
		// With iTipo "IU", iParametro "P", aCodiceDa "A" and aFiltro "ab" this gives
		// "F(TRE;LOA10_SE;ELE) 1(IU;P;A) INPUT(ab)"; a null or empty filter leaves out the INPUT
		// part.
		String vFun = "F(TRE;LOA10_SE;ELE) 1(" + iTipo + ";" + iParametro + ";" + aCodiceDa + ")"
				+ (aFiltro == null || aFiltro.length() == 0 ? "" : " INPUT(" + aFiltro + ")");
		try {
			// getSessionID creates the master session of the connection if it does not exist yet,
			// so the first list request can also send a session creation message.
			String vXml = new UIXmlService(new UIFunctionDecoder(vFun).getFunInput()).requestXML(iCodiceConnessione,
					AbstractNetServer.getInstance().getSessionID(iCodiceConnessione));
			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
			// A response that cannot be parsed gives an empty list instead of an error.
			if (vDoc == null)
				return vResult;
			List<?> vList = vDoc.selectNodes("//Oggetto");
			int vIdx = 0;
			// vIdx counts every element, skipped ones included, so aInizio is an offset into the
			// whole list: with aInizio 2 and aNumero 3 over ten elements, the elements at
			// positions 2, 3 and 4 are returned.
			for (Iterator<?> i = vList.iterator(); i.hasNext(); vIdx++) {
				Element vEl = (Element) i.next();
				if (vIdx < aInizio)
					continue;
				// The check comes before the add, so the loop ends once aNumero objects are held;
				// 0 or a negative value means no limit.
				if (aNumero > 0 && vResult.size() >= aNumero)
					break;
				// A missing attribute yields null from dom4j, which the OggettoGenerico
				// constructor turns into "".
				vResult.add(new Oggetto(vEl.attributeValue("Tipo"), vEl.attributeValue("Parametro"), vEl.attributeValue("Codice"),
						vEl.attributeValue("Testo")));
			}
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.BAS, "GestoreOggetti.readAll " + iTipo + iParametro, e);
		}
		return vResult;
	}
}
