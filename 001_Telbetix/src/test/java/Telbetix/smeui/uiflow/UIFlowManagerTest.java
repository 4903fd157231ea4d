/*
 * RecordingFlow builds a flow from an in-memory setup with two steps and, instead of dispatching
 * each step, records its event in iRun. A test starts the flow, then plays the frame by passing
 * each recorded event and its result XML to onFinishedGuiEvent, which requests the next step or
 * the success or error function. Those functions carry [IDFLU] as object 1 code, and the tests
 * compare it with getFlowID1.
 */
package Telbetix.smeui.uiflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uitable.UITabellaTablePanel;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A static flow of two steps, run step by step: success, stop on error, a grid as first step. */
public class UIFlowManagerTest {

	/** The flow with the frame's dispatch replaced by a record of what it asks to run. */
	static class RecordingFlow extends UIFlowManager {
		private static final long serialVersionUID = 1L;
		/**
		 * Events in the order the flow asked for them; index 0 is always the first step.
		 */
		List<GenericGuiEvent> iRun = new ArrayList<GenericGuiEvent>();

		RecordingFlow(String aSetup) {
			this(aSetup, "F(INT;STEP1;X)");
		}

		/**
		 * aSetup is spliced in as extra attributes of the Setup element; the second step is always
		 * STEP2.
		 */
		RecordingFlow(String aSetup, String aFirstStep) {
			super(null, UIFunctionDecoder.getFunInputStructure("F(FLU;TEST;RUN)"), UIXmlUtilities.buildDocumentFromXmlString(
					"<UiTelbetix><Setup><Program><FLU><Setup Name=\"T\" NotifyFlowStart=\"No\" "
					+ "FunOnSuc=\"F(INT;SUC;X) 1(;;[IDFLU])\" FunOnErr=\"F(INT;ERR;X) 1(;;[IDFLU])\" " + aSetup + "/></FLU></Program></Setup>"
					+ "<Oggetto Testo=\"uno\" Exec=\"" + aFirstStep + "\"/><Oggetto Testo=\"due\" Exec=\"F(INT;STEP2;X)\"/></UiTelbetix>"));
		}

		@Override
		protected void guiActionRequested(MainGuiFrame aMainFrame, GenericGuiEvent aEvt) {
			iRun.add(aEvt);
		}

		/**
		 * For example "F(INT;STEP1;X)" gives STEP1.
		 */
		String run(int aIndex) {
			return iRun.get(aIndex).getFunInputStructure().getFunzione();
		}

		/**
		 * For SUC and ERR this is where [IDFLU] arrives after substitution.
		 */
		String code(int aIndex) {
			return iRun.get(aIndex).getFunInputStructure().getCodiceOggetto1();
		}
	}

	@Test
	public void stepsRunInOrderThenTheSuccessFunctionWithTheFlowID() {
		RecordingFlow vFlow = new RecordingFlow("Prog=\"801\"");
		vFlow.startFlow();
		assertEquals(1, vFlow.iRun.size());
		// An OK result after STEP1 requests STEP2, and finishing STEP2 requests SUC: three events
		// in all.
		vFlow.onFinishedGuiEvent(vFlow.iRun.get(0), "<Base><Esito Stato=\"OK\"/></Base>");
		vFlow.onFinishedGuiEvent(vFlow.iRun.get(1), "<Base/>");
		assertEquals(3, vFlow.iRun.size());
		assertEquals("STEP1", vFlow.run(0));
		assertEquals("STEP2", vFlow.run(1));
		assertEquals("SUC", vFlow.run(2));
		assertEquals(vFlow.getFlowID1(), vFlow.code(2));
		assertFalse(UIFlowService.hasActiveFlows());
	}

	@Test
	public void stopOnErrorRunsTheErrorFunctionAndStopsTheFlow() {
		RecordingFlow vFlow = new RecordingFlow("Prog=\"802\" StopOnErr=\"Yes\"");
		vFlow.startFlow();
		// With StopOnErr, ERRORE after the first step requests ERR instead of STEP2, and the flow
		// is no longer active.
		vFlow.onFinishedGuiEvent(vFlow.iRun.get(0), "<Base><Esito Stato=\"ERRORE\"/></Base>");
		assertEquals(2, vFlow.iRun.size());
		assertEquals("ERR", vFlow.run(1));
		assertEquals(vFlow.getFlowID1(), vFlow.code(1));
		assertFalse(UIFlowService.hasActiveFlows());
	}

	@Test
	public void stopAllFlowsBreaksARunningFlow() {
		RecordingFlow vFlow = new RecordingFlow("Prog=\"803\"");
		vFlow.startFlow();
		// Stopping while STEP1 is pending leaves no active flow and requests nothing more.
		UIFlowService.stopAllFlows();
		assertFalse(UIFlowService.hasActiveFlows());
		assertEquals(1, vFlow.iRun.size());
	}

	/** A grid step ends when the user closes the grid (F03: the frame's undo tells its event's listeners), not when it is shown. */
	@Test
	public void gridStepEndsWhenClosedNotWhenShown() {
		RecordingFlow vFlow = new RecordingFlow("Prog=\"804\"", "F(EXB;B_CLI;LIS) 1(CN;CLI;000001)");
		vFlow.startFlow();
		GenericGuiEvent vGridEvt = vFlow.iRun.get(0);
		// shown as the frame shows a GridEvent
		new UITabellaTablePanel(null, vGridEvt.getFunInputStructure(), false, UIXmlUtilities.buildDocumentFromXmlString(
				"<UiTelbetix><Griglia><Colonna Cod=\"COD\" Txt=\"Codice\"/></Griglia><Righe/></UiTelbetix>")).setGuiEvent(vGridEvt);
		// Showing the grid and binding the event to it does not advance the flow.
		assertEquals(1, vFlow.iRun.size());
		// A null result, as when the grid is closed, is enough to move to STEP2.
		vFlow.onFinishedGuiEvent(vGridEvt, null);
		assertEquals("STEP2", vFlow.run(1));
		// Finishing STEP2 as well lets the flow end instead of staying active.
		vFlow.onFinishedGuiEvent(vFlow.iRun.get(1), "<Base/>");
	}
}
