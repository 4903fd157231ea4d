/*
 * Fetches object descriptions and checks that objects exist through a connection, using either a
 * DecodeBO DATOGG message or an XML function call, and recognises object kinds by type and
 * parameter codes. Decodes are cached in a static map keyed by type, parameter and code. The key
 * does not include the connection. A decode that throws is not cached, while an empty description
 * is. The static DEC_METHOD, set with setDecMethod, selects the decode path.
 */
package Telbetix.smec_s.utility;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import Telbetix.smec_s.businnesObj.datogg.DecodeBO;
import Telbetix.smec_s.businnesObj.oggetti.GestoreOggetti;
import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Servizi sugli oggetti applicativi: decodifica ed esistenza sul server (con cache) e
 * riconoscimento dei tipi di oggetto.
 */
public class TelbetixUtility {

	/** Cache delle decodifiche attiva */
	public static boolean OBJ_CACHE_ACTIVATE = true;

	/** 1 = decodifica con il messaggio DATOGG, 2 = con la funzione di decodifica (DEC_METHOD=FUN) */
	private static int DEC_METHOD = 1;

	/**
	 * A Hashtable, so concurrent decodes can read and write it without extra locking; nothing in
	 * this class removes entries.
	 */
	private static Hashtable<String, String> DECODE_CACHE = new Hashtable<String, String>();

	public static void setDecMethod(int aMethod) {
		DEC_METHOD = aMethod;
	}

	// ------------------------------------------------------------------ decodifica

	public static String decodeObject(String aConn, Oggetto aOggetto) {
		// A null object decodes to "" with no server call and no cache entry.
		return aOggetto == null ? "" : decodeObject(aConn, aOggetto.getTipo(), aOggetto.getParametro(), aOggetto.getCodice());
	}

	/** Decodifica dell'oggetto tipo/parametro (senza codice) */
	public static String decodeObject(String aConn, String aTipo, String aParametro) {
		// An empty code decodes the type and parameter themselves.
		return decodeObject(aConn, aTipo, aParametro, "");
	}

	/** Descrizione dell'oggetto letta dal server; "" se non decodificabile */
	public static String decodeObject(String aConn, String aTipo, String aParametro, String aCodice) {
		// For example, type "AA", parameter "BB" and code "01" give the key "AA;BB;01"; null parts
		// appear as "null".
		String vKey = aTipo + ";" + aParametro + ";" + aCodice;
		// When caching is off the map is neither read nor written.
		if (OBJ_CACHE_ACTIVATE && DECODE_CACHE.containsKey(vKey))
			return DECODE_CACHE.get(vKey);
		String vResult = "";
		try {
			if (DEC_METHOD == 2) {
				// Method 2 puts the three values into the function's first input and sends it
				// through UIXmlService with this connection's session. It then takes the Testo
				// attribute of the first Oggetto element, or "" if there is none.
				String vFun = "F(EXB;LOA10_SE;DEC) 1(" + aTipo + ";" + aParametro + ";" + aCodice + ")";
				String vXml = new UIXmlService(new UIFunctionDecoder(vFun).getFunInput()).requestXML(aConn,
						AbstractNetServer.getInstance().getSessionID(aConn));
				Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
				Element vOgg = vDoc == null ? null : (Element) vDoc.selectSingleNode("//Oggetto");
				vResult = vOgg == null ? "" : vOgg.attributeValue("Testo", "");
			} else {
				DecodeBO vBO = newDecodeBO("DEC", aTipo, aParametro, aCodice);
				vBO.execute(aConn);
				// A return receipt of ERROR leaves the result empty, and that empty result is
				// still cached below.
				if (!"ERROR".equalsIgnoreCase(vBO.getRicevutaRitorno().trim()))
					vResult = vBO.getDecode().trim();
			}
		} catch (Exception e) {
			// Exceptions return "" before the cache step, so the next call for the same key tries
			// again.
			LogManager.error(LogManager.LOGGER.BAS, "decodeObject " + vKey + ": " + e.getMessage());
			return "";
		}
		if (OBJ_CACHE_ACTIVATE)
			DECODE_CACHE.put(vKey, vResult);
		return vResult;
	}

	private static DecodeBO newDecodeBO(String aFunzione, String aTipo, String aParametro, String aCodice) {
		DecodeBO vBO = new DecodeBO();
		// Decodes and existence checks share this JA DATOGG message and differ only in the
		// function, DEC or VER.
		vBO.setTipoMessaggio("JA");
		vBO.setMessaggio("DATOGG");
		vBO.setFunzione(aFunzione);
		vBO.setTipo1(aTipo);
		vBO.setParametro1(aParametro);
		vBO.setCodice1(aCodice);
		return vBO;
	}

	/** Esistenza dell'oggetto sul server (funzione VER) */
	public static boolean existObject(String aConn, String aTipo, String aParametro, String aCodice) {
		try {
			DecodeBO vBO = newDecodeBO("VER", aTipo, aParametro, aCodice);
			vBO.execute(aConn);
			// Any receipt other than ERROR counts as existing; an exception counts as not
			// existing.
			return !"ERROR".equalsIgnoreCase(vBO.getRicevutaRitorno().trim());
		} catch (Exception e) {
			LogManager.error(LogManager.LOGGER.BAS, "existObject " + aTipo + aParametro + " " + aCodice + ": " + e.getMessage());
			return false;
		}
	}

	/** Come sopra, con aTentativi verifiche al massimo finche' l'oggetto non risulta */
	public static boolean existObject(String aConn, String aTipo, String aParametro, String aCodice, int aTentativi) {
		// Makes at least one attempt even for zero or negative aTentativi, with no pause between
		// attempts.
		for (int i = 0; i < Math.max(1, aTentativi); i++)
			if (existObject(aConn, aTipo, aParametro, aCodice))
				return true;
		return false;
	}

	/** Primo oggetto del tipo e parametro dati, o null */
	public static Oggetto getFirstObject(String aConn, String aTipo, String aParametro) {
		// Returns the first element of what readAll gives back, or null when the list is empty.
		Vector<Oggetto> vList = new GestoreOggetti(aConn, aTipo, aParametro).readAll("", "", 0, 1);
		return vList.isEmpty() ? null : vList.firstElement();
	}

	// ------------------------------------------------------------------ tipi di oggetto

	public static boolean isDateObject(String aTipo) {
		// Case-insensitive prefix test, so any type starting with D8 counts; a null type gives
		// false.
		return StringUtility.startsWith(aTipo, "D8", true);
	}

	public static boolean isNumericObject(String aTipo) {
		// Types starting with NR or NP, in any case, count as numeric.
		return StringUtility.startsWith(aTipo, "NR", true) || StringUtility.startsWith(aTipo, "NP", true);
	}

	/** Codice della data per il parametro dell'oggetto data (es. *YYMD) */
	public static String dateToCode(Calendar aCalendar, String aParametro) {
		return TelbetixFormatUtility.dateToCode(aCalendar, "D8", aParametro);
	}

	private static boolean is(String aTipo, String aParametro, String aT, String aP) {
		// aT and aP are the fixed codes and are not null here, so a null aTipo or aParametro
		// simply gives false.
		return aT.equalsIgnoreCase(aTipo) && aP.equalsIgnoreCase(aParametro);
	}

	public static boolean isRemoteFolder(String aTipo, String aParametro) {
		return is(aTipo, aParametro, "J8", "DIR");
	}

	/** J1 CLS, or its test-class variant J1 CLS_TST. */
	public static boolean isClassObject(String aTipo, String aParametro) {
		// Matches both plain and test class objects, so where the two must be told apart,
		// isClassTestObject has to be checked first.
		return is(aTipo, aParametro, "J1", "CLS") || isClassTestObject(aTipo, aParametro);
	}

	public static boolean isClassTestObject(String aTipo, String aParametro) {
		return is(aTipo, aParametro, "J1", "CLS_TST");
	}

	public static boolean isLoocupVarObject(String aTipo, String aParametro) {
		return is(aTipo, aParametro, "J1", "VAR");
	}

	public static boolean isLoocupVarDirObject(String aTipo, String aParametro) {
		return is(aTipo, aParametro, "J1", "VAR_DIR");
	}

	public static boolean isPathDirObject(String aTipo, String aParametro) {
		return is(aTipo, aParametro, "J1", "PATHDIR");
	}

	public static boolean isColorGraphicObject(String aTipo, String aParametro) {
		return is(aTipo, aParametro, "J1", "COL");
	}

	public static boolean isGraphicalModule(String aTipo, String aParametro) {
		return is(aTipo, aParametro, "J1", "GRA");
	}
}
