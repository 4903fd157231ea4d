package Telbetix.smeui.uiflow;

import java.util.ArrayList;

/**
 * Registry of the running flows (those with a setup), by their first ID.
 */
public class UIFlowService {
	private static ArrayList<UIFlowManager> MANAGERS = new ArrayList<UIFlowManager>();
	private static int FLOWS_COUNTER = 0;

	/** Number of flows registered since the start: the next flow's progressive is this + 1. */
	public static synchronized int getFlowsCounter() {
		return FLOWS_COUNTER;
	}

	public static synchronized void addManager(UIFlowManager aManager) {
		MANAGERS.add(aManager);
		FLOWS_COUNTER++;
	}

	public static synchronized void removeManager(String aFlowID1) {
		for (int i = MANAGERS.size() - 1; i >= 0; i--) {
			if (MANAGERS.get(i).getFlowID1().equals(aFlowID1)) {
				MANAGERS.remove(i);
			}
		}
	}

	public static synchronized boolean hasActiveFlows() {
		return !MANAGERS.isEmpty();
	}

	/** Stops every running flow (a stopped flow removes itself). */
	public static void stopAllFlows() {
		ArrayList<UIFlowManager> vManagers;
		synchronized (UIFlowService.class) {
			vManagers = new ArrayList<UIFlowManager>(MANAGERS);
		}
		for (UIFlowManager vManager : vManagers) {
			vManager.stopFlow();
		}
	}
}
