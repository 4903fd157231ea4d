package Telbetix.smec_s.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** String rules the jobs rest on: fixed-width fields, separators, placeholders. */
public class StringUtilityTest {

	@Test
	public void sizedStringsPadOnTheSideOppositeTheAlignmentAndCut() {
		// queue headers (left aligned) and the synthetic 5250 reply with *EOF at 41..44
		assertEquals("ab   ", StringUtility.toSizedString("ab", 5, true));
		assertEquals("*EOF", StringUtility.toSizedString("*EOF", 45, false).substring(41));
		assertEquals("001", StringUtility.toSizedString("1", 3, false, '0'));
		assertEquals("abc", StringUtility.toSizedString("abcdef", 3, true));
		assertEquals("07", StringUtility.toSizedString(7, 2));
	}

	@Test
	public void wordsSplitOnTheWholeSeparatorKeepingEmptyInnerParts() {
		// multiple functions F1$_$F2 (UISocketServer), FLR:t;;c (UIVariableManager), --https:8443
		assertArrayEquals(new String[] { "F(A;B_1;C)", "F(D;E;F)" }, StringUtility.words("F(A;B_1;C)$_$F(D;E;F)", "$_$"));
		assertArrayEquals(new String[] { "J1", "", "C" }, StringUtility.words("J1;;C", ";"));
		assertEquals("8443", StringUtility.words("--https:8443", ":")[1]);
	}

	@Test
	public void replaceOnceChangesOnlyTheFirstPlaceholder() {
		assertEquals("a %0", StringUtility.replaceOnce("%0 %0", "%0", "a"));
		assertEquals("x-y", StringUtility.replace("x--y", "--", "-"));
	}
}
