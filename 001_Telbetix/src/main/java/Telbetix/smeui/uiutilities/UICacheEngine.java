package Telbetix.smeui.uiutilities;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Cache delle risposte XML delle funzioni, per chiave della richiesta (campi dell'header).
 * Sono messe in cache solo le funzioni (messaggio FUN) dei servizi standard, il cui codice
 * inizia con "*" (es. *MNU, *FUN, *SCO); ogni elemento scade dopo il suo tempo.
 */
public class UICacheEngine {

	/** Durata di default di un elemento, in secondi */
	public static final long DEFAULT_CACHE_TIME = 300;

	private static boolean sEnabled = true;

	private static final Hashtable<String, Object[]> sCache = new Hashtable<String, Object[]>();

	public static void setEnabled(boolean aEnabled) {
		sEnabled = aEnabled;
		if (!aEnabled)
			sCache.clear();
	}

	/** aRequestData: messaggio, programma, funzione */
	public static boolean isCachingEnabled(String[] aRequestData) {
		return sEnabled && aRequestData != null && "FUN".equals(trim(aRequestData[0])) && trim(aRequestData[2]).startsWith("*");
	}

	/** Elemento valido per la chiave, altrimenti null (gli elementi scaduti vengono rimossi) */
	public static String getElement(String[] aKey, String[] aRequestData) {
		if (!isCachingEnabled(aRequestData))
			return null;
		String vKey = Arrays.toString(aKey);
		Object[] vElement = sCache.get(vKey);
		if (vElement == null)
			return null;
		if (System.currentTimeMillis() > (Long) vElement[0]) {
			sCache.remove(vKey);
			return null;
		}
		return (String) vElement[2];
	}

	public static void addElement(String[] aKey, String aXml, String[] aRequestData) {
		addElement(aKey, DEFAULT_CACHE_TIME, 0, aXml, aRequestData);
	}

	/** aCacheTime in secondi; aCacheLevel e' conservato con l'elemento. Un XML vuoto non e' messo in cache */
	public static void addElement(String[] aKey, long aCacheTime, int aCacheLevel, String aXml, String[] aRequestData) {
		if (isCachingEnabled(aRequestData) && aXml != null && aXml.length() > 0)
			sCache.put(Arrays.toString(aKey), new Object[] { System.currentTimeMillis() + aCacheTime * 1000L, aCacheLevel, aXml });
	}

	private static String trim(String aValue) {
		return aValue == null ? "" : aValue.trim();
	}
}
