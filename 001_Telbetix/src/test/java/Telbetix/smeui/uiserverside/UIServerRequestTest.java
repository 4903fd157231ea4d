package Telbetix.smeui.uiserverside;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;

/** Server mode: a request written by LoocupServerDispatcher is read back by UILoocupServer. */
public class UIServerRequestTest {

	@Test
	public void dispatcherRequestIsReadBackByTheServer() {
		UIFunInputStructure vFun = new UIFunctionDecoder("F(XML;B£SER_01;LIS.CLI) 1(CN;CLI;000123) 6(;;1734450000000)").getFunInput();
		vFun.setClient("N1");
		vFun.setInput("Q(ROSSI)");
		// the dispatcher trims the record before writing it on the queue
		String vRaw = new UIServerRequest(vFun).toString().trim();
		UIServerRequest vRead = new UIServerRequest(vRaw);
		assertEquals("XML", vRead.getProgramma());
		assertEquals("B£SER_01", vRead.getFunzione());
		assertEquals("LIS.CLI", vRead.getMetodo());
		assertEquals("CN", vRead.getTipo1());
		assertEquals("000123", vRead.getCodice1());
		assertEquals("1734450000000", vRead.getCodice6());
		assertEquals("N1", vRead.getClient());
		assertEquals("FINE", vRead.getMsgCont());
		assertEquals("Q(ROSSI)", vRead.getInput());
	}
}
