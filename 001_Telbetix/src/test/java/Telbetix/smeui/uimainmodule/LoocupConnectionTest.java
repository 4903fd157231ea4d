package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;

/** Saved connections are read back as profile / group / connection objects. */
public class LoocupConnectionTest {
	private LoocupConnectionManager iManager = new LoocupConnectionManager();
	private File iGroup;

	@After
	public void cleanUp() {
		if (iGroup != null) {
			new File(iGroup, "Conn1/GRA_COM.S10").delete();
			new File(iGroup, "Conn1").delete();
			iGroup.delete();
			// the profile and base folders go too when the test made them
			iGroup.getParentFile().delete();
			iGroup.getParentFile().getParentFile().delete();
		}
	}

	@Test
	public void savedConnectionIsListedWithGroupAndProfile() throws Exception {
		File vUserDir = iManager.initialize();
		iGroup = new File(vUserDir, "GruppoTest");
		File vConn = new File(iGroup, "Conn1");
		assertTrue(vConn.mkdirs());
		FileWriter vW = new FileWriter(new File(vConn, "GRA_COM.S10"));
		vW.write("<Base><SecList><Setup SYS=\"127.0.0.1\"/></SecList></Base>");
		vW.close();

		LoocupConnection vFound = null;
		for (LoocupConnection vC : iManager.getLoocupConnectionList()) {
			if ("Conn1".equals(vC.getName())) {
				vFound = vC;
			}
		}
		assertEquals("GruppoTest", vFound.getGruppo());
		assertEquals(vUserDir.getName(), vFound.getProfilo());
		assertEquals(vConn.getAbsolutePath(), new File(vFound.getCodice()).getAbsolutePath());
		assertEquals("J1", vFound.getTipo());
		assertEquals("PATHDIR", vFound.getParametro());

		boolean vGroupListed = false;
		for (LoocupConnGroup vG : iManager.getLoocupConnGroupList()) {
			vGroupListed |= "GruppoTest".equals(vG.getName()) && vUserDir.getName().equals(vG.getProfilo());
		}
		assertTrue(vGroupListed);
	}
}
