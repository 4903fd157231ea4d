package Telbetix.smec_s.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/** Free port search: a port reserved in the shared table is skipped until its reservation expires, and never kept bound. */
public class SocketUtilityTest {

	private long iOldTtl;

	private static Field field(String aName) throws Exception {
		Field vField = SocketUtility.class.getDeclaredField(aName);
		vField.setAccessible(true);
		return vField;
	}

	@After
	public void restoreTtl() throws Exception {
		if (iOldTtl > 0) {
			field("TTL").setLong(null, iOldTtl);
		}
	}

	@Test
	public void reservedPortIsHandedOutWhenItsReservationExpires() throws Exception {
		int vPort;
		try (ServerSocket vProbe = new ServerSocket(0)) {
			vPort = vProbe.getLocalPort();
		}
		iOldTtl = field("TTL").getLong(null);
		field("TTL").setLong(null, 1500);
		// another Loocup has just reserved the port in the table on disk
		Method vIsPortFree = SocketUtility.class.getDeclaredMethod("isPortFree", int.class);
		vIsPortFree.setAccessible(true);
		vIsPortFree.invoke(null, vPort);

		// while the reservation lasts the port is passed over, and its probe socket is closed again
		assertTrue(SocketUtility.findFreeSocket(vPort, 1)[0] > vPort);
		new ServerSocket(vPort).close();

		// a reservation older than the TTL is stale, so the port is handed out
		vIsPortFree.invoke(null, vPort);
		Thread.sleep(1600);
		assertEquals(vPort, SocketUtility.findFreeSocket(vPort, 1)[0]);
		new ServerSocket(vPort).close();
	}
}
