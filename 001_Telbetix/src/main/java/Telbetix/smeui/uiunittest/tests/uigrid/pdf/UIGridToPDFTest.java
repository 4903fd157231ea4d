/*
 * Builds a grid from a function call, an XML file or a sample object, then acts on it according to
 * CRT_PDF. It either hands the grid to the GUI to render a PDF, or converts it to print-ready XML,
 * saves that and shows or opens it. testGridToPdfTable reads the context parameters, builds the
 * fonts, computes how many "W" characters fit in the table width and obtains the grid through
 * createGrid. The constructor decodes FUN_BASE into iStructure, which the PDF path fills with
 * input before decoding a GUI event. onFinishedGuiEvent is the callback registered on that event.
 */
package Telbetix.smeui.uiunittest.tests.uigrid.pdf;

import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uiform.sch.UIPdfGrid;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uiunittest.LoocupTestCase;
import Telbetix.smeui.uiunittest.UnitTestResult;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.dom4j.Element;

public class UIGridToPDFTest extends LoocupTestCase implements GuiEventFinishedListener {

	/**
	 * Opening part of a script document whose CDATA body XML_CONTAINER_POST closes.
	 */
	public static final String XML_CONTAINER_PRE = "<Base Testo=\"X1SOFF_P Sofferenze con parametri passati - Simulazioni G18/G53/G93/J03/J05/J07/J1\"> \r\n" +
			"  <Service Titolo1=\"Simulazioni G18/G53/G93/J03/J05/J07/J1\" Titolo2=\"X1SOFF_P Sofferenze con parametri passati\" " +
			"Funzione=\"F(G53;B£SER_43;STR.SIM) 1(MB;SCP_G53;X1SOFF_P) 2(;;) P(Opn(Yes) CodCli(00000470)) INPUT()\" Servizio=\"B£SER_43\" TSep=\".\" DSep=\",\"/>\r\n" +
			"  <Header> \r\n" +
			"    <Livello Caratteristiche=\"A01\"/> \r\n" +
			"  </Header>\r\n" +
			"  <Setup>\r\n" +
			"    <Program Show=\"\" Edit=\"\">\r\n" +
			"      <G53 Format=\"A4\" Orientation=\"H\" NameFile=\"[*USER]_[*ENV]_[*SESSION_ID]_[*NOWMILLIS].pdf\" OpenDoc=\"Yes\" Temp=\"No\" GenType=\"-2\"/>\r\n" +
			"    </Program>\r\n" +
			"  </Setup>\r\n" +
			"  <Contenuto> <![CDATA[STY                     Nam=\"137\" A01=\"*\" A02=\"*\" A03=\"F\" A04=\"A\" A08=\"M\"\r\n" +
			"STY                     Nam=\"155\" A01=\"*\" A02=\"*\" A03=\"F\" A04=\"A\" A08=\"P\"\r\n" +
			"STY                     Nam=\"153\" A01=\"*\" A02=\"*\" A03=\"F\" A04=\"A\" A08=\"N\"\r\n" +
			"STY                     Nam=\"147\" A01=\"*\" A02=\"*\" A03=\"F\" A04=\"A\" A08=\"O\"\r\n" +
			"STY                     Nam=\"145\" A01=\"*\" A02=\"*\" A03=\"F\" A04=\"A\" A08=\"H\"\r\n" +
			"STY                     Nam=\"129\" A01=\"*\" A02=\"*\" A03=\"F\" A04=\"A\" A08=\"J\"\r\n" +
			"STY                     Nam=\"136\" A01=\"*\" A02=\"*\" A03=\"C\" A04=\"A\" A08=\"*\"\r\n" +
			"STY                     Nam=\"154\" A01=\"*\" A02=\"*\" A03=\"C\" A04=\"A\" A08=\"*\"\r\n" +
			"STY                     Nam=\"152\" A01=\"*\" A02=\"*\" A03=\"A\" A04=\"A\" A08=\"*\"\r\n" +
			"STY                     Nam=\"130\" A01=\"*\" A02=\"*\" A03=\"B\" A04=\"A\" A08=\"*\"\r\n" +
			"STY                     Nam=\"128\" A01=\"*\" A02=\"*\" A03=\"*\" A04=\"*\" A08=\"*\"\r\n" +
			"STY                     Nam=\"132\" A01=\"*\" A02=\"*\" A03=\"*\" A04=\"A\" A08=\"*\"\r\n" +
			"STY                     Nam=\"023\" A01=\"*\" A02=\"*\" A03=\"C\" A04=\"A\" A08=\"M\"\r\n" +
			"STY                     Nam=\"158\" A01=\"*\" A02=\"*\" A03=\"C\" A04=\"A\" A08=\"P\"\r\n" +
			"STY                     Nam=\"140\" A01=\"*\" A02=\"*\" A03=\"D\" A04=\"A\" A08=\"*\"\r\n" +
			"STY                     Nam=\"144\" A01=\"*\" A02=\"*\" A03=\"E\" A04=\"A\" A08=\"*\"\r\n" +
			"FOR                     AH\r\n" +
			"STY                     Nam=\"A1\" A01=\"H\" A02=\"A\" A03=\"-\" A04=\"A\" A05=\"K\" A07=\"B\" A08=\"B\" A11=\"L\"\r\n" +
			"STY                     Nam=\"A2\" A01=\"H\" A02=\"7\" A03=\"A\" A04=\"A\" A05=\"7\" A07=\"B\" A08=\"B\" A11=\"L\"\r\n" +
			"BDY                     25;60;825;536;P01\r\n" +
			"BTXH8 A8 B  XC          ";

	/**
	 * Decoded once per instance, so the Dta input written by each PDF run overwrites the previous
	 * one.
	 */
	public UIFunInputStructure iStructure = null;

	public static final int SX = 34;
	public static final int SY = 513;
	public static final int EY = 550;

	/**
	 * Forbidden characters are filtered once, when the class loads.
	 */
	public static final String FUN_BASE = EncodingManager.filterForbiddenChars("F(G53;B£SER_43;STR.SIM) 1(MB;SCP_G53;STR_G53_01)");	
	
	
	public static final String XML_CONTAINER_POST = "\r\n]]> </Contenuto>\r\n" +
			"</Base>\r\n" +
			"";

	public UIGridToPDFTest() {
		super();
		iStructure = UIFunctionDecoder.getFunInputStructure(FUN_BASE);
		
	}

	public void testGridToPdfTable() throws DocumentException, IOException {
		
		String vFun = getContext().getParameter("FUN");
		String vXmlPath = getContext().getParameter("PAT");
		String vFntSize = getContext().getParameter("FNT_SIZE");
		// Only a missing FNT_SIZE falls back to 8 points; any other value is parsed when the fonts
		// are built.
		if (null == vFntSize)
			vFntSize = "8";
		String vTableWidth = getContext().getParameter("TBL_WIDTH");
		// A missing or non-numeric TBL_WIDTH makes parseInt throw and keeps 783; zero or a
		// negative width is also reset to 783.
		int vTableWidthInt = 783;
		try {
			vTableWidthInt = Integer.parseInt(vTableWidth);
		} catch (NumberFormatException vEx) {
			vTableWidthInt = 783;
		}
		if (vTableWidthInt <= 0)
			vTableWidthInt = 783;
		
		String vColWidthTxt = getContext().getParameter("CWT");
		
		Font vBodyFont = null;
		Font vHeadFont = null;
		try {
			// Both fonts embed Helvetica with Cp1252 at the same size; the body is normal and
			// black, the header bold and blue.
			vBodyFont = new Font(BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", true), Integer.parseInt(vFntSize),
					Font.NORMAL, Color.BLACK);
			vHeadFont = new Font(BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", true), Integer.parseInt(vFntSize),
					Font.BOLD, Color.BLUE);
		} catch (DocumentException ex) {
			LogManager.error(ex);
		} catch (IOException ex) {
			LogManager.error(ex);
		}
		
		// altezza del font
		float vFontSize = vBodyFont.getSize();
		// larghezza della lettera W in punti pdf
		float vSingleCharWidth = vBodyFont.getBaseFont().getWidthPoint("W", vFontSize);
		// numero di lettere W che entrano nella larghezza della tabella
		float vAvailableCharQty = (int) (vTableWidthInt / vSingleCharWidth);
		// With the defaults (width 783, size 8), Helvetica W is 0.944 em, so 7.552 points; 783 /
		// 7.552 = 103.68, truncated to 103.
		LogManager.logSYSOUT("Spazio a disposizione " + vTableWidthInt + ", dimensione font " + vFontSize +
				", larghezza W " + vSingleCharWidth + ", numero caratteri " + vAvailableCharQty);

		// A null grid ends the test; on the FUN path createGrid has already recorded the failure.
		UIGridXmlObject grid = createGrid(vFun, vXmlPath);
		if (grid == null) {
			return;
		}
		UnitTestResult result = getResult();
		result.println("Pesi delle colonne:");
		// Only the Xml branch below uses the joined grid.
		UIGridXmlObject gridXmlObjectJoined = grid.joinWithAdditionalColumnTables();
		//create the document
		Document document = new Document();
		//create the path
		String filePath = FileUtility.getLoocupTempFolder(MainGuiFrame.getSessionID(), "TST"+File.separator+"Pdf2Grid").getAbsolutePath() +
				File.separator + "testPDFGrid" + System.currentTimeMillis() + ".pdf";
		// Yes and Pdf hand rendering to the GUI through an event built from iStructure.
		if (("Yes".equalsIgnoreCase(getContext().getParameter("CRT_PDF"))) || ("Pdf".equalsIgnoreCase(getContext().getParameter("CRT_PDF")))) {

			GenericGuiEvent vEvt = null;
			String vDataString = "";
			// FUN wins over PAT; PAT is used only when that file exists, and with neither the
			// input becomes "Dta()".
			if (StringUtility.isNotEmptyString(vFun)) {
				vDataString = vFun;
			}
			else if (FileUtility.fileExists(vXmlPath)) {
				vDataString = vXmlPath;
			}
			iStructure.setInput("Dta(" + vDataString + ")");
			vEvt = new FunctionToGuiEventDecoder(this).getGuiEvent(iStructure);
			
			MainGuiFrame vMainGuiFrame = getContext().getMainGuiFrame();
			// The listener is added before the request so that onFinishedGuiEvent is called when
			// the event completes.
			vEvt.addGuiEventFinishedListener(this);
			vMainGuiFrame.guiActionRequested(vEvt);
			// The GUI writes and opens the PDF itself, so the temp path is never written here.
			filePath = null;
		}
		else if ("Xml".equalsIgnoreCase(getContext().getParameter("CRT_PDF"))) {
			String vAnswer = null;
			// The FUN_BASE reply is only parsed and its Contenuto CDATA logged; it does not feed
			// the grid conversion below.
			vAnswer = UIXmlProvider.readXml(new UIFunctionDecoder(FUN_BASE).getFunInput());
			org.dom4j.Document vScriptDoc = UIXmlUtilities.buildDocumentFromXmlString(vAnswer);
			if (vScriptDoc != null) {
				String vCDataContent = UIXmlUtilities.getContenutoFromDocument(vScriptDoc);
				if (vCDataContent != null) {
					LogManager.logSYSOUT("Estatto da CData: " + vCDataContent);
					
				}
			}
			// The body font and the character count from above size the print columns of the
			// joined grid.
			UIGridXmlObject vResultGrid = UIPdfGrid.toXmlPrintData(gridXmlObjectJoined, vBodyFont, vAvailableCharQty, vBodyFont.getSize());

			// Example: ".../testPDFGrid1234.pdf" becomes ".../testPDFGrid1234.pdf.xml".
			filePath = filePath.concat(".xml");
			UIFunInputStructure vFunInput = getContext().getFunction();
			// The program is set to EXB only when the context has a function; otherwise an empty
			// function string goes into the XML.
			if (vFunInput != null) {
				vFunInput.setProgramma("EXB");
			}
			org.dom4j.Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vResultGrid.getXml("", vFunInput != null ? vFunInput.toString() : "", "", ""));
			UIXmlUtilities.buildXmlFileFromDocument(vDoc, filePath);
			MainGuiFrame vMainGuiFrame = getContext().getMainGuiFrame();
			if (vMainGuiFrame != null) {
				// When the GUI exists and an event can be decoded, the GUI shows the document and
				// filePath is cleared; otherwise the saved file is opened below.
				GenericGuiEvent vEvt = new FunctionToGuiEventDecoder(this).getGuiEvent(vDoc);
				if (vEvt != null) {
					vMainGuiFrame.guiActionRequested(vEvt);
					filePath = null;
				}
			}
		}
		// Only "Xml" opens a file here. "Yes" and "Pdf" never do.
		if ((filePath != null) && (("Yes".equalsIgnoreCase(getContext().getParameter("CRT_PDF"))) || ("Xml".equalsIgnoreCase(getContext().getParameter("CRT_PDF"))))) {
			FileOpener.openFile(filePath);
		}
	}
	
	private UIGridXmlObject createGrid(String fun, String xmlPath){
		UIGridXmlObject grid = null;
		// Both null gives the sample grid; a FUN with no PAT queries the service; any PAT loads
		// the file, even when FUN is also given.
		if(null == fun && null == xmlPath) {
			MotherObject motherObject = new MotherObject();
			grid = motherObject.createUIGridXmlObjectExample();
		} else if(null == xmlPath) {
			UnitTestResult result = getResult();
			UIFunInputStructure vFunInpStr = UIFunctionDecoder.getFunInputStructure(fun);
			String vXml = null;
			// Uses the main frame's connection code and session id, so a session must be open.
			vXml = new UIXmlService(vFunInpStr).requestXML(MainGuiFrame.getCodiceConnessione(), MainGuiFrame.getSessionID());
			org.dom4j.Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
			
			if (vDoc != null) {
				Element m = vDoc.getRootElement().element("Messaggi");
				
				// The reply counts as invalid when Messaggi holds a Messaggio with Livello of 90
				// or more, or an Esito with Stato ERRORE; Livello 90 fails and 80 passes.
				boolean vNotValidResponse = (m!=null) && ((m.selectSingleNode("Messaggio[@Livello>=90]") != null) || (m.selectSingleNode("Esito[@Stato='ERRORE']") != null)); 
				
				if (vNotValidResponse) {
					result.println("La FUN non ha prodotto risultati");
					result.setResult(false);
					return null;
				}
				grid = new UIGridXmlObject(vDoc);
			} else {
				// An unparsable reply records the failure, and the grid stays null.
				result.println("La FUN non ha prodotto risultati");
				result.setResult(false);
			}
		} else {
			// On the file path no failure is recorded, whatever the file holds.
			org.dom4j.Document document= UIXmlUtilities.buildDocumentFromXmlFile(xmlPath);
			grid = new UIGridXmlObject(document);
		}
		return grid;
	}

	@Override
	public void onFinishedGuiEvent(GenericGuiEvent aFinishedEvent, String aResponse) {
		// Logs only and does not touch the test result.
		if (aFinishedEvent != null) {
			LogManager.logSYSOUT("Generato");
		}
		
	}
}
