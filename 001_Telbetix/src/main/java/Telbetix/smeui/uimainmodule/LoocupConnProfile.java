package Telbetix.smeui.uimainmodule;

import java.io.File;

/**
 * A profile of saved connections: a user folder under LOOCUP_CON. As an object it is the folder
 * (J1 PATHDIR), named after it.
 */
public class LoocupConnProfile {
	protected File iDir;

	public LoocupConnProfile(File aDir) {
		iDir = aDir;
	}

	public String getName() {
		return iDir.getName();
	}

	public String getCodice() {
		return iDir.getAbsolutePath();
	}

	public String getTipo() {
		return "J1";
	}

	public String getParametro() {
		return "PATHDIR";
	}

	protected static String nameOf(File aFile) {
		return aFile == null ? "" : aFile.getName();
	}
}
