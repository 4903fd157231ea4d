package Telbetix.smeui.uitree;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds a tree XML of folders: one Oggetto J1/PATHDIR per entry of the table (Testo = key, Codice =
 * path) and, below it, one Oggetto per sub folder (J1/PATHDIR) or file (J1/PATHFILE), down to
 * aMaxDepth levels (-1 = no limit).
 */
public class FileExplorer2Xml {
	private Hashtable iDirTable;
	private int iMaxDepth;

	public FileExplorer2Xml(Hashtable aDirTable, int aMaxDepth) {
		iDirTable = aDirTable;
		iMaxDepth = aMaxDepth;
	}

	public Document getXml() {
		Document vDoc = DocumentHelper.createDocument();
		Element vRoot = vDoc.addElement("UiSmeup").addElement("Oggetti");
		for (Enumeration e = iDirTable.keys(); e.hasMoreElements();) {
			String vKey = (String) e.nextElement();
			File vDir = new File((String) iDirTable.get(vKey));
			addFile(vRoot, vDir, vKey, 0);
		}
		return vDoc;
	}

	private void addFile(Element aFather, File aFile, String aTesto, int aDepth) {
		Element vEl = aFather.addElement("Oggetto");
		vEl.addAttribute("Tipo", "J1");
		vEl.addAttribute("Parametro", aFile.isDirectory() ? "PATHDIR" : "PATHFILE");
		vEl.addAttribute("Codice", aFile.getAbsolutePath());
		vEl.addAttribute("Testo", aTesto);
		File[] vChildren = aFile.listFiles();
		if (vChildren != null && (iMaxDepth < 0 || aDepth < iMaxDepth)) {
			for (int i = 0; i < vChildren.length; i++) {
				addFile(vEl, vChildren[i], vChildren[i].getName(), aDepth + 1);
			}
		}
	}
}
