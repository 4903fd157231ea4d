package Telbetix.smeui.uiflow;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;

import java.util.ArrayList;

/**
 * History of the steps of a flow: each step with its code (0 not run, 1 skipped as interactive,
 * 2 skipped or broken by the user, 3 broken by the server, 10 dispatched), start and end time.
 */
public class FlowExecHistory {
	private UIFlowManager iFlow;
	private String iLogCode;
	private ArrayList<Object[]> iSteps = new ArrayList<Object[]>();

	public FlowExecHistory(UIFlowManager aFlow) {
		iFlow = aFlow;
	}

	public void setLogCode(String aLogCode) {
		iLogCode = aLogCode;
	}

	public void addEvent(GenericGuiEvent aEvt, int aCode) {
		iSteps.add(new Object[] { aEvt, Integer.valueOf(aCode), Long.valueOf(System.currentTimeMillis()), null });
		LogManager.log(iLogCode, LogManager.T_INFO, "Flusso " + iFlow.getFlowID1() + " passo " + iSteps.size() + " codice " + aCode + ": " + aEvt);
	}

	/** The last dispatched step has ended. */
	public void setPreviuosEventEnd() {
		if (!iSteps.isEmpty()) {
			Object[] vStep = iSteps.get(iSteps.size() - 1);
			vStep[3] = Long.valueOf(System.currentTimeMillis());
			LogManager.log(iLogCode, LogManager.T_INFO, "Flusso " + iFlow.getFlowID1() + " passo " + iSteps.size() + " terminato in " + ((Long) vStep[3] - (Long) vStep[2]) + " ms");
		}
	}
}
