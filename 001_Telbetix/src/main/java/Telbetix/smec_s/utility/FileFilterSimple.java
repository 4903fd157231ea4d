package Telbetix.smec_s.utility;

import java.io.File;
import java.io.FileFilter;

/**
 * Filtro che accetta le cartelle e i file che terminano con il suffisso dato.
 */
public class FileFilterSimple implements FileFilter {

	private String iSuffix = "";

	public void setSuffix(String aSuffix) {
		iSuffix = aSuffix == null ? "" : aSuffix;
	}

	public boolean accept(File aFile) {
		return aFile.isDirectory() || StringUtility.endsWith(aFile.getName(), iSuffix, true);
	}
}
