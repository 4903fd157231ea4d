package Telbetix.smeui.uiflow;

import java.util.ArrayList;

/**
 * Keeps the histories of the flows run in this session.
 */
public class FlowHistoryManager {
	private static ArrayList<FlowExecHistory> HISTORIES = new ArrayList<FlowExecHistory>();

	public static synchronized void registerHistory(FlowExecHistory aHistory) {
		HISTORIES.add(aHistory);
	}
}
