package Telbetix.smeui.uimainmodule;

import java.io.File;

/**
 * A saved connection: its GRA_COM.S10 file, in the connection's folder
 * (profile/group/name/GRA_COM.S10). As an object it is that folder.
 */
public class LoocupConnection extends LoocupConnGroup {

	public LoocupConnection(File aS10File) {
		super(aS10File.getAbsoluteFile().getParentFile());
	}

	public String getGruppo() {
		return nameOf(iDir.getParentFile());
	}

	@Override
	public String getProfilo() {
		return nameOf(iDir.getParentFile() == null ? null : iDir.getParentFile().getParentFile());
	}
}
