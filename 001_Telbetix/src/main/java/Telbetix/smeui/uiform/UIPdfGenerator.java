/*
 * Builds a PDF from XML form data and opens it for the user. The constructor takes its XML either
 * from a supplied dom4j Document or, in non-static mode without one, from a UIXmlService request.
 * It parses that XML and reads the orientation and separator from UiTelbetix/Sk. It then creates
 * an AdvancedPDFGenerator, turns the document into a Vector through XML2SKDriver, and writes the
 * result to a time-named file. main runs the same path on an XML file the user chooses.
 */
package Telbetix.smeui.uiform;

import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.FilteredFileChooser;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smedg.AdvancedPDFGenerator;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.UIManager;

import org.dom4j.Document;
import org.dom4j.Element;

public class UIPdfGenerator {

	/**
	 * Computed once at class load from the session ID and the *ENV and *USER variables; each
	 * constructor call appends the environment description and user as further folders.
	 */
	static public String BASE_OUTPUT_DIR = FileUtility.getLoocupTempFolder(
			MainGuiFrame.getSessionID(),
			"PDF/" + UIVariableManager.getVarValue("*ENV") + "/"
					+ UIVariableManager.getVarValue("*USER")).getAbsolutePath();

	String iDataXml = "";

	Document iXmlDocument = null;

	AdvancedPDFGenerator iPdfGen = null;

	UIFunInputStructure iFunInputStructure = null;

	UIXmlService iDataXmlService = null;

	String iFunzione = "";

	String iSessionID = null;

	public UIPdfGenerator(UIFunInputStructure aFunInputStructure,
			String aSessionID, Document aXmlDocument) {
		this(aFunInputStructure, aSessionID, aXmlDocument, false, false);
	}

	public UIPdfGenerator(UIFunInputStructure aFunInputStructure,
			String aSessionID) {
		this(aFunInputStructure, aSessionID, false, false);
	}

	public UIPdfGenerator(UIFunInputStructure aFunInputStructure,
			String aSessionID, boolean aStatic, boolean aIsProtected) {
		// Passing a null document means non-static mode falls through to requesting the XML from
		// the service.
		this(aFunInputStructure, aSessionID, null, aStatic, aIsProtected);
	}

	public UIPdfGenerator(UIFunInputStructure aFunInputStructure,
			String aSessionID, Document aXmlDocument, boolean aStatic,
			boolean aIsProtected) {
		String vBaseOutputDir = BASE_OUTPUT_DIR + File.separator + MainGuiFrame.getDescAmbiente()
				+ File.separator + MainGuiFrame.getUser() + File.separator;

		// In non-static mode a supplied document wins; only the service branch fills
		// iFunInputStructure, iFunzione, iSessionID and iDataXmlService.
		if (!aStatic) {
			if (aXmlDocument != null)
				iDataXml = aXmlDocument.asXML();
			else {
				iFunInputStructure = aFunInputStructure;
				iFunzione = iFunInputStructure.getFunzione();
				iSessionID = aSessionID;
				iDataXmlService = new UIXmlService(iFunInputStructure);
				// The request is sent as message type "JS" with message "FUN", using the current
				// connection code and the given session ID.
				iDataXmlService.setTipoMessaggio("JS");
				iDataXmlService.setMessaggio("FUN");
				iDataXml = iDataXmlService.requestXML(MainGuiFrame
						.getCodiceConnessione(), aSessionID);
			}
		} else
			iDataXml = aXmlDocument.asXML();

		// When parsing fails or UiTelbetix/Sk is absent, the constructor returns without writing a
		// PDF and iPdfGen stays null.
		iXmlDocument = UIXmlUtilities.buildDocumentFromXmlString(iDataXml);

		if (iXmlDocument == null)
			return;

		Element vRootEl = iXmlDocument.getRootElement();
		if (vRootEl == null)
			return;

		// Estraggo l'elemento UI
		Element vDataElement = vRootEl.element("UiTelbetix");

		if (vDataElement == null)
			return;

		Element vSkElement = vDataElement.element("Sk");

		if (vSkElement == null)
			return;

		// Missing attributes default to orientation "V" and separator ",".
		String vOrient = vSkElement.attributeValue("orient", "V");
		String vSeparator = vSkElement.attributeValue("separ", ",");

		iPdfGen = new AdvancedPDFGenerator(vOrient, vSeparator);

		// Must follow the generator's creation, because transformXmlToSK hands iPdfGen to the
		// driver.
		Vector vDataVect = transformXmlToSK(iXmlDocument);

		File vOutDir = FileUtility.getFile(vBaseOutputDir);
		// Creates the whole folder chain when it is absent, so pdfIt can write into it.
		if (!FileUtility.fileExists(vOutDir))
			vOutDir.mkdirs();
		// The file name is the current time in milliseconds plus ".pdf", giving each generation
		// its own file.
		File vOutFile = FileUtility.getFile(vOutDir, Calendar.getInstance()
				.getTimeInMillis()
				+ ".pdf");
		iPdfGen.pdfIt(vDataVect, vOutFile);
		FileOpener.openFile(vOutFile);
	}

	/**
	 * Depends on iPdfGen set by the constructor; the driver receives whatever generator the field
	 * currently holds.
	 */
	public Vector transformXmlToSK(Document aDoc) {
		XML2SKDriver vDriver = new XML2SKDriver(iPdfGen);

		return vDriver.translateXML2SK(aDoc);
	}

	/**
	 * Standalone entry point that applies the system look and feel before showing a chooser for
	 * .xml files.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

		} catch (Exception e) {
			LogManager.error(e);
		}

		String[] vFilter = { "xml" };
		FilteredFileChooser vChooser = new FilteredFileChooser(".", vFilter);
		vChooser.showOpenDialog(null);
		File vSelectedFile = vChooser.getSelectedFile();
		// Cancelling the chooser exits with status 1.
		if (vSelectedFile == null)
			SessionManager.getInstance().manageSystemExit(1);

		// Static mode with session "000" uses the chosen file's document directly and makes no
		// service request.
		new UIPdfGenerator(null, "000", UIXmlUtilities
				.buildDocumentFromXmlFile(vSelectedFile), true, false);
		SessionManager.getInstance().manageSystemExit(0);
	}
}
