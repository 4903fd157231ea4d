/*
 * Keeps one process-wide map of cached values, each stored under a key made from the content type
 * plus an object's tipo, parametro and codice, so entries of different types never collide.
 * initCache and destroy switch types on and off and empty them. The get, put and del overloads,
 * taking either strings or an Oggetto, all funnel into getObject, putObject and delObject, which
 * read and write the map whether or not the type has been enabled.
 */
package Telbetix.smeui.uiutilities.cache;

import java.util.HashSet;
import java.util.Hashtable;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;

/**
 * Cache in memoria, per tipo di contenuto, di valori e oggetti indicizzati per oggetto
 * (tipo, parametro, codice).
 */
public class UICacheUtility {

	public enum TYPE {
		IMG, RESOURCE_HTTP, ERR_MSG, RULE
	}

	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still share one
	 * instance.
	 */
	private static UICacheUtility INSTANCE = null;

	/**
	 * Keys look like IMG|J1|COL|R255G000B000; a null part enters the key as the text null.
	 */
	private Hashtable<String, Object> iCache = new Hashtable<String, Object>();
	private HashSet<TYPE> iEnabled = new HashSet<TYPE>();

	public static synchronized UICacheUtility getInstance() {
		if (INSTANCE == null)
			INSTANCE = new UICacheUtility();
		return INSTANCE;
	}

	/** Attiva (svuotandola) la cache del tipo dato */
	public synchronized void initCache(TYPE aType) {
		clear(aType);
		iEnabled.add(aType);
	}

	/** Svuota e disattiva tutte le cache */
	public synchronized void destroy() {
		iCache.clear();
		iEnabled.clear();
	}

	/**
	 * Removes every key with the type's prefix, e.g. IMG| for IMG. It walks a copy of the key set,
	 * because removing from the Hashtable while iterating its live key set would make the
	 * iteration fail.
	 */
	private void clear(TYPE aType) {
		for (String vKey : new HashSet<String>(iCache.keySet()))
			if (vKey.startsWith(aType.name() + "|"))
				iCache.remove(vKey);
	}

	/** La cache del tipo e' stata attivata con initCache */
	public boolean isEnabled(String aTipo, String aParametro, TYPE aType) {
		// Only the type decides the answer; aTipo and aParametro play no part.
		return iEnabled.contains(aType);
	}

	private static String key(String aTipo, String aParametro, String aCodice, TYPE aType) {
		return aType.name() + "|" + aTipo + "|" + aParametro + "|" + aCodice;
	}

	public Object getObject(String aTipo, String aParametro, String aCodice, TYPE aType) {
		return iCache.get(key(aTipo, aParametro, aCodice, aType));
	}

	public Object getObject(Oggetto aOgg, TYPE aType) {
		return getObject(aOgg.getTipo(), aOgg.getParametro(), aOgg.getCodice(), aType);
	}

	/** Con valore null l'elemento viene tolto */
	public void putObject(String aTipo, String aParametro, String aCodice, Object aValue, TYPE aType) {
		if (aValue == null)
			delObject(aTipo, aParametro, aCodice, aType);
		else
			iCache.put(key(aTipo, aParametro, aCodice, aType), aValue);
	}

	public void putObject(Oggetto aOgg, Object aValue, TYPE aType) {
		putObject(aOgg.getTipo(), aOgg.getParametro(), aOgg.getCodice(), aValue, aType);
	}

	public void delObject(String aTipo, String aParametro, String aCodice, TYPE aType) {
		iCache.remove(key(aTipo, aParametro, aCodice, aType));
	}

	public void delObject(Oggetto aOgg, TYPE aType) {
		delObject(aOgg.getTipo(), aOgg.getParametro(), aOgg.getCodice(), aType);
	}

	public String get(String aTipo, String aParametro, String aCodice, TYPE aType) {
		Object vValue = getObject(aTipo, aParametro, aCodice, aType);
		return vValue == null ? null : vValue.toString();
	}

	public String get(Oggetto aOgg, TYPE aType) {
		return get(aOgg.getTipo(), aOgg.getParametro(), aOgg.getCodice(), aType);
	}

	public void put(String aTipo, String aParametro, String aCodice, String aValue, TYPE aType) {
		putObject(aTipo, aParametro, aCodice, aValue, aType);
	}

	public void put(Oggetto aOgg, String aValue, TYPE aType) {
		putObject(aOgg, aValue, aType);
	}
}
