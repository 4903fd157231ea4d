package Telbetix.smec_s.utility;

import java.util.Hashtable;

/**
 * Cronometri con nome per misurare i tempi delle operazioni; i tempi parziali vanno nel log.
 */
public class Chronograph {

	private static final String DEFAULT = "DEFAULT";

	/** nome -> [istante di partenza, istante dell'ultimo parziale] */
	private static Hashtable<String, long[]> TIMERS = new Hashtable<String, long[]>();

	public static void start() {
		start(DEFAULT);
	}

	public static void start(String aName) {
		long vNow = System.currentTimeMillis();
		TIMERS.put(aName, new long[] { vNow, vNow });
	}

	public static void reset(String aName) {
		start(aName);
	}

	public static void stop() {
		stop(DEFAULT);
	}

	public static void stop(String aName) {
		printPartialTime(aName, "stop");
		TIMERS.remove(aName);
	}

	public static void printPartialTime(String aText) {
		printPartialTime(DEFAULT, aText);
	}

	/** Scrive nel log il tempo dalla partenza e dall'ultimo parziale del cronometro */
	public static void printPartialTime(String aName, String aText) {
		long[] vTimes = TIMERS.get(aName);
		if (vTimes == null)
			return;
		long vNow = System.currentTimeMillis();
		LogManager.debug(LogManager.LOGGER.ALL, "[" + aName + "] " + aText + " - totale " + (vNow - vTimes[0]) + " ms, parziale " + (vNow - vTimes[1]) + " ms");
		vTimes[1] = vNow;
	}
}
