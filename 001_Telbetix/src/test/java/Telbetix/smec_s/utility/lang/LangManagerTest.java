/*
 * Checks LangManager's static text table: loading from the bundled langstrings file and from
 * language files named after the default Locale under LOOCUP_SET/LIN. It also loads from a server
 * XML element and exports the table as tree and table documents. Because the table and the default
 * Locale are JVM-wide, keep saves both before each test and restore puts them back afterwards,
 * deleting any language file written.
 */
package Telbetix.smec_s.utility.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Language texts: local file, pre-init language files, server setup, export. */
public class LangManagerTest {

	private Locale iOldLocale;
	private TreeMap<String, LangVariable> iOldList;
	private File iLangFile;

	@Before
	public void keep() {
		iOldLocale = Locale.getDefault();
		// Only the reference is kept; restore hands it back through setLangVarList.
		iOldList = LangManager.getLangVarList();
	}

	@After
	public void restore() {
		Locale.setDefault(iOldLocale);
		LangManager.setLangVarList(iOldList);
		if (iLangFile != null) {
			iLangFile.delete();
			iLangFile.getParentFile().delete(); // only if left empty
		}
	}

	/** Pre-init texts of LOOCUP_SET/LIN/language_<COUNTRY>_<lang>.<ext> in a test locale. */
	private String loadPreInit(String aExt, String aContent) throws Exception {
		// The file name puts country before language: Locale zz_ZZ gives language_ZZ_zz plus the
		// extension.
		Locale.setDefault(new Locale("zz", "ZZ"));
		iLangFile = new File("LOOCUP_SET/LIN/language_ZZ_zz" + aExt);
		iLangFile.getParentFile().mkdirs();
		FileOutputStream vOut = new FileOutputStream(iLangFile);
		vOut.write(aContent.getBytes("UTF-8"));
		vOut.close();
		// Clearing the table makes the loader fill a new one from the file just written.
		LangManager.setLangVarList(null);
		LangManager.loadPreInitializationMessages();
		// %0 is replaced by the parameter: "Prova %0" with "x" gives "Prova x".
		return LangManager.getMessage("tst.0001", "x");
	}

	@Test
	public void localFileTextsAreFoundWithParameters() {
		LangManager.setLangVarList(null);
		LangManager.loadMessagesFromLangFile();
		// langstrings.xml: MSG.0004 = "Attendere l'avvio del modulo %0..."
		assertEquals("Attendere l'avvio del modulo 5250...", LangManager.getMessage("msg.0004", "5250"));
	}

	@Test
	public void lowerCaseCodesOfXmlLanguageFileAreFound() throws Exception {
		String vXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><UiTelbetix><Oggetto Codice=\"tst.0001\" Testo=\"Prova %0\"/></UiTelbetix>";
		assertEquals("Prova x", loadPreInit(".xml", vXml));
	}

	@Test
	public void lowerCaseCodesOfPropertiesLanguageFileAreFound() throws Exception {
		// an installed language.xml takes precedence over any .properties file: set aside meanwhile
		File vXml = new File("LOOCUP_SET/LIN/language.xml"), vAside = new File("LOOCUP_SET/LIN/language.xml.aside");
		// renameTo returns false when no language.xml exists, and then there is nothing to put
		// back.
		boolean vMoved = vXml.renameTo(vAside);
		try {
			assertEquals("Prova x", loadPreInit(".properties", "tst.0001=Prova %0\n"));
		} finally {
			if (vMoved)
				vAside.renameTo(vXml);
		}
	}

	@Test
	public void serverSetupTextsReplaceLocalOnesAndGiveATreeAndATable() throws Exception {
		LangManager.setLangVarList(null);
		Element vBas = DocumentHelper.parseText("<BAS><Language><Variable Cod=\"LAB.0306\" Value=\"Looc.Up\"/>"
				+ "<Variable Cod=\"msg.0002\" Value=\"Errore server\"/></Language></BAS>").getRootElement();
		LangManager.loadMessagesFromXML(vBas);
		// The code was loaded in lower case yet is found as "MSG.0002", so lookups ignore case.
		assertEquals("Errore server", LangManager.getMessage("MSG.0002"));
		// A missing code falls back to the given default with parameters filled: "def %0" with "1"
		// gives "def 1".
		assertEquals("def 1", LangManager.getMsgDef("MSG.9999", "def %0", "1"));

		Document vTree = LangManager.getVarListAsTreeXML();
		assertNotNull("tree XML must be well formed", vTree);
		// Two Oggetto nodes, one per loaded variable, show the cleared table holds only the server
		// texts.
		assertEquals(2, vTree.selectNodes("/UiTelbetix/Oggetto").size());
		Document vTable = LangManager.getVarListAsTableXML();
		// Each table row's Fld joins code and text with "|".
		assertNotNull(vTable.selectSingleNode("//Righe/Riga[@Fld='MSG.0002|Errore server']"));
	}
}
