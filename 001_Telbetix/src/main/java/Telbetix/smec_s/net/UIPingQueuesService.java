package Telbetix.smec_s.net;

import java.util.Timer;
import java.util.Vector;

/**
 * Ping periodico delle code di sessione (UITimerTask ogni PERIOD ms). Gli errori di scrittura
 * vengono notificati ai listener registrati.
 */
public class UIPingQueuesService {

	/** Periodo del ping in millisecondi (3000 nelle modalita' client/server) */
	public static int PERIOD = 60000;

	private Vector<PingExceptionListener> iListeners = new Vector<PingExceptionListener>();
	private Timer iTimer = null;

	public UIPingQueuesService() {
		iTimer = new Timer("UIPingQueuesService", true);
		iTimer.schedule(new UITimerTask(this), PERIOD, PERIOD);
	}

	public void addPingExceptionListener(PingExceptionListener aListener) {
		if (!iListeners.contains(aListener))
			iListeners.add(aListener);
	}

	public boolean isPingExceptionListenerDefined() {
		return !iListeners.isEmpty();
	}

	public void notifyPingException(PingException aExc) {
		for (PingExceptionListener vListener : new Vector<PingExceptionListener>(iListeners)) {
			vListener.managePingException(aExc);
		}
	}
}
