/*
 * Writes a "PING" item onto the UI data queues of every connection known to AbstractNetServer,
 * either when a java.util.Timer runs this task or when ping is called directly. Each queue name's
 * prefix picks its type: ECTS for E, ICTS for I, MCTS for M. Static stop flags, shared by every
 * instance and by the static methods, decide which types are pinged: halt sets them, and ping with
 * a type resets them. The constructor stores the static service that ping uses when a write fails,
 * so an instance is built before pings run.
 */
package Telbetix.smec_s.net;

import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.util.TimerTask;

public class UITimerTask extends TimerTask {
    private static boolean iLogInitialized = false;
	/**
	 * Stop flags, one per queue type; true means queues of that type are skipped.
	 */
	public static boolean iIsStoppedEQueue = false;
	public static boolean iIsStoppedIQueue = false;
	public static boolean iIsStoppedMQueue = false;
	/**
	 * Static, so the most recently constructed task supplies the service for every ping call.
	 */
	private static UIPingQueuesService iPingService;

	public UITimerTask(UIPingQueuesService aPingService) {
		iPingService = aPingService;
	}

	public void run() {
		if (LogManager.isLogComEnabled())
			LogManager.debug(LogManager.LOGGER.ALL,"PING richiesto");
		ping();
	}

	public static void ping() {
		// A null type pings every type that is not halted, without touching the stop flags.
		ping(null);
	}

	public static void ping(String aQueueType) {
		String[] vConnCodes = AbstractNetServer.getInstance().getConnectionCodes();
		PingException vExc;
		String vErrMsg;
		if (vConnCodes != null && vConnCodes.length > 0) {
			if (aQueueType != null) {
				// Only the requested queue type stays enabled
				iIsStoppedEQueue = !"ALL".equals(aQueueType) && !"E".equals(aQueueType);
				iIsStoppedIQueue = !"ALL".equals(aQueueType) && !"I".equals(aQueueType);
				iIsStoppedMQueue = !"ALL".equals(aQueueType) && !"M".equals(aQueueType);
			} else {
				// Without a type the flags keep their values, so halted types stay halted.
				aQueueType = "ALL";
			}
			for (int j = 0; j < vConnCodes.length; j++) {
				String[] vQueueNames = AbstractNetServer.getInstance().getQueueNameListForConnection(vConnCodes[j]);
				if (vQueueNames != null) {
					for (int i = 0; i < vQueueNames.length; i++) {
						boolean vWritePing = false;
						if (!iIsStoppedEQueue && vQueueNames[i].startsWith("ECTS") && ("ALL".equals(aQueueType) || "E".equals(aQueueType))) {
							vWritePing = true;
						} else if (!iIsStoppedIQueue && vQueueNames[i].startsWith("ICTS") && ("ALL".equals(aQueueType) || "I".equals(aQueueType))) {
							// Scrive il ping solo per le sessioni 5250 attive
							if (MainGuiFrame.get5250SessionManager() != null) {
								// The session ID is the name after its four-letter prefix, e.g.
								// "ICTS0001" gives "0001".
								String vSessionID = vQueueNames[i].substring(4);
								if (MainGuiFrame.get5250SessionManager().isActiveSession(vSessionID))
									vWritePing = true;
							} 
						} else if (!iIsStoppedMQueue && vQueueNames[i].startsWith("MCTS") && ("ALL".equals(aQueueType) || "M".equals(aQueueType))) {
							// Scrive il ping solo per le sessioni 5250 NON ATTIVE
							if (MainGuiFrame.get5250SessionManager() != null) {
								String vSessionID = vQueueNames[i].substring(4);
								if (!MainGuiFrame.get5250SessionManager().isActiveSession(vSessionID))
									vWritePing = true;
							}
						}

						if (vWritePing) {
							if (LogManager.isLogComEnabled())
								LogManager.debug(LogManager.LOGGER.ALL, "Ping su coda: " + vQueueNames[i] + " del collegamneto " + vConnCodes[j]);
							AbstractNetServer.getInstance().createQueue(vConnCodes[j], "SMEUPUIDQ", vQueueNames[i], "");
							// peekFromQueue reads the last item without removing it; if it is
							// still "PING", the previous ping was never consumed, so only a
							// warning is logged and no second ping is queued.
							String vLastItem = AbstractNetServer.getInstance().peekFromQueue(vConnCodes[j], "SMEUPUIDQ", vQueueNames[i]);
							if (vLastItem != null && "PING".equalsIgnoreCase(vLastItem)) {
								LogLoocup.log("PING", "WARN unread ping", vConnCodes[j], "SMEUPUIDQ", vQueueNames[i], "Warning:  in the queue " + vQueueNames[i] + " on connection " + vConnCodes[j] + " there are unreaded PING.");
							} else {
								if (LogManager.isLogComEnabled())
									LogLoocup.log("PING", "PING", vConnCodes[j], "SMEUPUIDQ", vQueueNames[i], "PING");
								AbstractNetServer.getInstance().createQueue(vConnCodes[j], "SMEUPUIDQ", vQueueNames[i], "");
								try {
									AbstractNetServer.getInstance().writeToQueue(vConnCodes[j], "SMEUPUIDQ", vQueueNames[i], "PING");
								} catch (NetCommunicationException exc) {
									vErrMsg = "Error: can't write ping on queue: " + vQueueNames[i] + ", connection " + vConnCodes[j] + ". ";
									vExc = new PingException(exc);
									// With a listener, the failure is passed on and the
									// application keeps running; without one, a web app only logs
									// the error, while the desktop app exits.
									if (iPingService.isPingExceptionListenerDefined()) {
										LogManager.error(vErrMsg + "Notified Ping Exception to Manager");
										iPingService.notifyPingException(vExc);
									} else {
										if (MainApplication.WEBAPP) {
											LogManager.error(vErrMsg + "No Ping Exception Manager defined.");
										} else {
											LogManager.error(vErrMsg + "No Ping Exception Manager defined. Loocup will close.");
											// Exit code -1 marks the failed ping.
											SessionManager.getInstance().manageSystemExit(-1);
										}
									}
								} catch (Exception exc) {
									vErrMsg = "Error: can't write ping on queue: " + vQueueNames[i] + ", connection " + vConnCodes[j] + ". ";
									vExc = new PingException(exc);
									if (iPingService.isPingExceptionListenerDefined()) {
										LogManager.error(vErrMsg + "Notified Ping Exception to Manager");
										iPingService.notifyPingException(vExc);
									} else {
										if (MainApplication.WEBAPP) {
											LogManager.error(vErrMsg + "No Ping Exception Manager defined.");
										} else {
											LogManager.error(vErrMsg + "No Ping Exception Manager. Loocup will close.");
											SessionManager.getInstance().manageSystemExit(-1);
										}
									}
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * halt only sets flags and ignores unknown types; only ping with a non-null type clears them
	 * again.
	 */
	public static void halt(String aQueueType) {
		if ("ALL".equals(aQueueType)) {
			iIsStoppedEQueue = true;
			iIsStoppedIQueue = true;
			iIsStoppedMQueue = true;
		} else if ("E".equals(aQueueType)) {
			iIsStoppedEQueue = true;
		} else if ("I".equals(aQueueType)) {
			iIsStoppedIQueue = true;
		} else if ("M".equals(aQueueType)) {
			iIsStoppedMQueue = true;
		}
	}

}
