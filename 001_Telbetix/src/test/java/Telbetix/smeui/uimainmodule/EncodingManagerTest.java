/*
 * Sets the static encoding code and flag, reloads, and reads the resulting CCSID and ENCODING; the
 * fields' values from before the test are put back after it.
 */
package Telbetix.smeui.uimainmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Encodings from encodings.xml: the one named by --enc:, or the default when unknown. */
public class EncodingManagerTest {

	private final String iOldCode = MainApplication.ENC_CODE;
	private final boolean iOldPassed = MainApplication.ENC_PASSED;

	@After
	public void restore() {
		EncodingManager.loadEncodings();
		MainApplication.ENC_CODE = iOldCode;
		MainApplication.ENC_PASSED = iOldPassed;
	}

	@Test
	public void passedEncodingIsUsedAndUnknownFallsBackToDefault() {
		MainApplication.ENC_CODE = "EN";
		MainApplication.ENC_PASSED = true;
		EncodingManager.loadEncodings();
		assertEquals(37, MainApplication.CCSID);
		assertTrue(MainApplication.ENC_PASSED);

		// An unknown code falls back to the default, CCSID 280 with ISO-8859-1, and clears
		// ENC_PASSED.
		MainApplication.ENC_CODE = "ZZ";
		EncodingManager.loadEncodings();
		assertEquals(280, MainApplication.CCSID);
		assertEquals("ISO-8859-1", MainApplication.ENCODING);
		assertFalse(MainApplication.ENC_PASSED);
	}
}
