package Telbetix.smeui.uimainmodule;

import java.io.File;

/**
 * A group of saved connections: a folder inside a profile folder.
 */
public class LoocupConnGroup extends LoocupConnProfile {

	public LoocupConnGroup(File aDir) {
		super(aDir);
	}

	public String getProfilo() {
		return nameOf(iDir.getParentFile());
	}
}
