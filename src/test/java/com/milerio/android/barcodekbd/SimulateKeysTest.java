/*
 * Parses rule strings with SimulateKeys and checks each entry it yields: ${...} tokens become key
 * events with a repeat count or data, date and delay entries, text between tokens stays in order,
 * and malformed tokens throw IllegalArgumentException with a message starting "Invalid". Plain
 * JUnit, no Robolectric runner; only KeyEvent constants are used.
 */
package com.milerio.android.barcodekbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import android.view.KeyEvent;

/** The rule language of the data modifiers: every token, counts, plain text, bad tokens. */
public class SimulateKeysTest {

	/**
	 * Key events become "code x repeat" and text entries quoted text; data, now and delay entries
	 * fall back to their own toString, which the cases spell as DataEntry, NowEntry and
	 * DelayEntry{n ms}.
	 */
	private static String describe(SimulateKeys.Entry entry) {
		if (entry instanceof SimulateKeys.KeyEventEntry) {
			SimulateKeys.KeyEventEntry key = (SimulateKeys.KeyEventEntry) entry;
			return key.getKeyEvent() + "x" + key.getRepeat();
		}
		if (entry instanceof SimulateKeys.TextEntry) {
			return "'" + ((SimulateKeys.TextEntry) entry).getText() + "'";
		}
		return entry.toString();
	}

	@Test
	public void everyTokenBecomesItsEntry() {
		// Each token has a long and a short name; a trailing number is a repeat count for keys (B2
		// is DEL twice, DOWN3 three times), a raw key code for KEY/K (66 stays 66) and
		// milliseconds for WAIT/W, while the digits of F1 to F12 belong to the name.
		String[][] cases = {
				{ "${BACKSPACE}", KeyEvent.KEYCODE_DEL + "x1" }, { "${B2}", KeyEvent.KEYCODE_DEL + "x2" },
				{ "${BACK}", KeyEvent.KEYCODE_BACK + "x1" }, { "${SB}", KeyEvent.KEYCODE_BACK + "x1" },
				{ "${CONFIRM}", KeyEvent.KEYCODE_DPAD_CENTER + "x1" }, { "${C}", KeyEvent.KEYCODE_DPAD_CENTER + "x1" },
				{ "${DOWN3}", KeyEvent.KEYCODE_DPAD_DOWN + "x3" }, { "${D}", KeyEvent.KEYCODE_DPAD_DOWN + "x1" },
				{ "${UP}", KeyEvent.KEYCODE_DPAD_UP + "x1" }, { "${U}", KeyEvent.KEYCODE_DPAD_UP + "x1" },
				{ "${LEFT}", KeyEvent.KEYCODE_DPAD_LEFT + "x1" }, { "${L}", KeyEvent.KEYCODE_DPAD_LEFT + "x1" },
				{ "${RIGHT}", KeyEvent.KEYCODE_DPAD_RIGHT + "x1" }, { "${R}", KeyEvent.KEYCODE_DPAD_RIGHT + "x1" },
				{ "${ENTER}", KeyEvent.KEYCODE_ENTER + "x1" }, { "${E}", KeyEvent.KEYCODE_ENTER + "x1" },
				{ "${TAB}", KeyEvent.KEYCODE_TAB + "x1" }, { "${T2}", KeyEvent.KEYCODE_TAB + "x2" },
				{ "${F1}", KeyEvent.KEYCODE_F1 + "x1" }, { "${F5}", KeyEvent.KEYCODE_F5 + "x1" },
				{ "${F9}", KeyEvent.KEYCODE_F9 + "x1" }, { "${F10}", KeyEvent.KEYCODE_F10 + "x1" },
				{ "${F11}", KeyEvent.KEYCODE_F11 + "x1" }, { "${F12}", KeyEvent.KEYCODE_F12 + "x1" },
				{ "${KEY66}", "66x1" }, { "${K29}", "29x1" },
				{ "${INPUT}", "DataEntry" }, { "${I}", "DataEntry" },
				{ "${NOW}", "NowEntry" }, { "${N}", "NowEntry" },
				{ "${WAIT500}", "DelayEntry{500 ms}" }, { "${W20}", "DelayEntry{20 ms}" },
		};
		for (String[] c : cases) {
			SimulateKeys keys = new SimulateKeys(c[0]);
			// Every case must parse to exactly one entry, so no stray text entry may appear beside
			// the token.
			assertEquals(c[0], 1, keys.size());
			assertEquals(c[0], c[1], describe(keys.get(0)));
		}
	}

	@Test
	public void textAroundPlaceholdersIsKeptInOrder() {
		// A lone '$' or '}' outside a complete ${...} is plain text, which gives five entries;
		// toString rebuilds the exact command.
		SimulateKeys keys = new SimulateKeys("a$b${INPUT}x}y${TAB}z");
		assertEquals(5, keys.size());
		assertEquals("'a$b'", describe(keys.get(0)));
		assertEquals("DataEntry", describe(keys.get(1)));
		assertEquals("'x}y'", describe(keys.get(2)));
		assertEquals(KeyEvent.KEYCODE_TAB + "x1", describe(keys.get(3)));
		assertEquals("'z'", describe(keys.get(4)));
		assertEquals("a$b${INPUT}x}y${TAB}z", keys.toString());

		// the same command again changes nothing; an empty one clears
		assertFalse(keys.set("a$b${INPUT}x}y${TAB}z"));
		assertEquals(5, keys.size());
		assertTrue(keys.set(""));
		assertEquals(0, keys.size());
		assertNull(keys.toString());
	}

	@Test
	public void badTokensAreRefused() {
		// Unknown name, unclosed token, zero or negative count, letters after a name and a wait
		// too large are all refused, and text before a bad token does not rescue the whole rule.
		for (String bad : new String[] { "${XYZ}", "${INPUT", "ab${DOWN0}", "${DOWN-1}", "${TABX}", "${WAIT99999999999}" }) {
			try {
				new SimulateKeys(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
				assertTrue(bad + ": " + expected.getMessage(), expected.getMessage().startsWith("Invalid"));
			}
		}
	}
}
