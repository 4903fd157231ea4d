/*
 * Tests FunctionToGuiEventDecoder, which maps a function text, an XML document, or an action
 * request with object values to the GenericGuiEvent subclass of the component that runs it. An
 * unknown component gives an external event aimed at the tray port, and text that is no function
 * gives null.
 */
package Telbetix.smeui.uimainmodule.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;

/** The decoder turns a function into the event of the module that runs it, by component. */
public class FunctionToGuiEventDecoderTest {

	/**
	 * The test object is passed as requester. It is no UIProgramCallListener, and the last test
	 * shows that such a requester leaves a program call without one.
	 */
	private final FunctionToGuiEventDecoder iDecoder = new FunctionToGuiEventDecoder(this);

	private GenericGuiEvent decode(String aFun) {
		GenericGuiEvent vEvt = iDecoder.getGuiEvent(aFun);
		assertNotNull(aFun, vEvt);
		return vEvt;
	}

	@Test
	public void eachGuiComponentGoesToItsModuleEvent() {
		// Each row pairs a function with the event class expected from its component, the first
		// field of F(...); REP.INT.EXB still maps to ReportEvent.
		Object[][] vCases = {
				{ "F(TRE;*MNU;)", TreeEvent.class }, { "F(TRG;B£SER_01;LIS)", TreeEvent.class }, { "F(TRA;X;Y)", TreeEvent.class },
				{ "F(EXB;B£SER_01;LIS.CLI) 1(CN;CLI;000123)", GridEvent.class },
				{ "F(INT;JA_00_05;OPN) 1(J1;PATHFILE;x.bat)", InternalEvent.class },
				{ "F(FBK;B£SER_02;CHK)", FeedbackEvent.class }, { "F(OPN;PATH;) 1(J1;PATHFILE;a.txt)", DocOpenEvent.class },
				{ "F(GNT;X;Y)", GanttEvent.class }, { "F(GND;X;Y)", GanttEvent.class },
				{ "F(G53;B£SER_43;STR.SIM)", G53Event.class }, { "F(EVT;SRV;PNG)", EvtEvent.class },
				{ "F(FLU;FLUSSO;AVV)", FlowEvent.class }, { "F(PGM;X;Y)", ProgramCallEvent.class },
				{ "F(EMU;ESE;AZI)", TelbeTixActionEvent.class }, { "F(WRI;X;Y)", WriteEvent.class },
				{ "F(CLO;X;Y)", CloseEvent.class }, { "F(REP;B£SER_01;LIS)", ReportEvent.class },
				{ "F(REP.INT.EXB;B£SER_01;LIS)", ReportEvent.class }, { "F(PDF;X;Y)", PdfFormEvent.class } };
		for (Object[] vCase : vCases) {
			assertEquals((String) vCase[0], vCase[1], decode((String) vCase[0]).getClass());
		}
		// The REP.INT.EXB variant produces a file-producing event that is not in volume.
		assertFalse(((FileProducerEvent) decode("F(REP.INT.EXB;B£SER_01;LIS)")).isInVolume());
	}

	@Test
	public void otherComponentsGoToTheTrayAndStayOutOfTheChronology() {
		// SMETRAY_PORT is static, so the value set here stays for the rest of the JVM; the
		// external event takes its port from it.
		MainGuiFrame.SMETRAY_PORT = 6001;
		GenericGuiEvent vEvt = decode("F(EXD;*SCO;) 2(MB;SCP_SCH;EVTLAT)");
		assertTrue(vEvt instanceof ExternalEvent);
		assertEquals(6001, ((ExternalEvent) vEvt).getExternalModulePort());
		assertTrue(((ExternalEvent) vEvt).isRegistred());
	}

	@Test
	public void textThatIsNoFunctionGivesNoEvent() {
		assertNull(iDecoder.getGuiEvent("not a function"));
		assertNull(iDecoder.getGuiEvent(""));
		// The cast picks the Document overload; a null document gives null too.
		assertNull(iDecoder.getGuiEvent((Document) null));
	}

	@Test
	public void xmlDocumentIsDecodedFromItsServiceAndKeptAsStaticXml() throws Exception {
		// The Service element's Funzione attribute chooses the event, and the same document object
		// is kept as static XML. A document without a Service element gives null.
		Document vDoc = DocumentHelper.parseText("<UiSmeup><Service Funzione=\"F(EXB;B£SER_01;LIS.CLI)\"/><Griglia/></UiSmeup>");
		GenericGuiEvent vEvt = iDecoder.getGuiEvent(vDoc);
		assertTrue(vEvt instanceof GridEvent);
		assertSame(vDoc, vEvt.getXMLAsDocument());
		assertTrue(vEvt.hasStaticXML());
		assertNull(iDecoder.getGuiEvent(DocumentHelper.parseText("<UiSmeup><Griglia/></UiSmeup>")));
	}

	@Test
	public void actionRequestFillsTheValuesAndCarriesTheInput() {
		String[] vObjects = { "CN", "CLI", "000123", "", "", "", "", "", "", "" };
		// [1], [2] and [3] take the array values at positions 0, 1 and 2, so 1([1];[2];[3])
		// becomes 1(CN;CLI;000123) and object 1's parameter is CLI. The input text is carried over
		// unchanged.
		GenericGuiEvent vEvt = iDecoder.getGuiEvent("F(EXB;B£SER_01;LIS.CLI) 1([1];[2];[3])", vObjects, "Q(1)|X");
		assertTrue(vEvt instanceof GridEvent);
		assertEquals("CLI", vEvt.getFunInputStructure().getParametroOggetto1());
		assertEquals("Q(1)|X", vEvt.getFunInputStructure().getInput());
	}

	@Test
	public void programCallAnswersGoBackToTheRequester() {
		UIProgramCallListener vRequester = new UIProgramCallListener() {
			public void returnedAnswerFromProgramCall(String aAnswer) {
			}
		};
		// A decoder built with a UIProgramCallListener hands that same listener to its
		// program-call events.
		ProgramCallEvent vEvt = (ProgramCallEvent) new FunctionToGuiEventDecoder(vRequester).getGuiEvent("F(PGM;X;Y)");
		assertSame(vRequester, vEvt.getProgramCallRequester());
		assertNull(((ProgramCallEvent) decode("F(PGM;X;Y)")).getProgramCallRequester());
	}
}
