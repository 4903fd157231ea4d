package Telbetix.smeui.uiutilities;

import java.io.File;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.StringUtility;

/**
 * Cartelle degli oggetti: per l'oggetto tipo;parametro;codice la cartella
 * &lt;FLR&gt;/tipo/parametro/codice cercata nelle cartelle base FLR.001, FLR.002, FLR.003.
 */
public class LoocupFolderUtility {

	private static String FLR001 = null;
	private static String FLR002 = null;
	private static String FLR003 = null;

	public static void setFLR001(String aPath) {
		FLR001 = aPath;
	}

	public static void setFLR002(String aPath) {
		FLR002 = aPath;
	}

	public static void setFLR003(String aPath) {
		FLR003 = aPath;
	}

	/**
	 * Percorso della prima cartella esistente per l'oggetto (parti vuote saltate), nell'ordine
	 * FLR.001, FLR.002, FLR.003; "" se nessuna esiste.
	 */
	public static String getFolderURL(String[] aTPC) {
		StringBuilder vSub = new StringBuilder();
		for (int i = 0; aTPC != null && i < aTPC.length && i < 3; i++)
			if (StringUtility.isNotEmptyString(aTPC[i]))
				vSub.append(File.separator).append(FileUtility.validateStringAsPath(aTPC[i].trim()));
		for (String vBase : new String[] { FLR001, FLR002, FLR003 }) {
			if (StringUtility.isEmptyString(vBase))
				continue;
			File vDir = FileUtility.getFile(vBase + vSub);
			if (vDir.isDirectory())
				return vDir.getAbsolutePath();
		}
		return "";
	}
}
