/*
 * Checks under Robolectric that each KeyboardLayout resolves to a keyboard xml, some by falling
 * back to another layout's letters, and that the settings list puts SYSTEM first and sorts the
 * other display names. It also checks that every letters and symbols keyboard keeps the bottom-row
 * geometry and the @ key position the IME relies on. All resources come from the Robolectric
 * application, and KeyboardRun.reset clears shared state after every test.
 */
package com.milerio.android.barcodekbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/** The keyboard layouts: their letters xml, the fallbacks, the list of the settings and the bottom row the IME resizes. */
@RunWith(BarcodeKeyboardTestRunner.class)
public class KeyboardLayoutTest {

	@After
	public void reset() {
		// Clears the IME runs and singletons KeyboardRun tracks, so nothing built against this
		// test's application carries into the next test.
		KeyboardRun.reset();
	}

	@Test
	public void layoutsWithoutOwnXmlFallBack() {
		// SYSTEM uses the qwerty xml, not a letters file; IT and NL share the US English letters
		// and NL_BE the French ones, so giving one of them its own xml changes these expectations.
		assertEquals(R.xml.keyboard_qwerty, KeyboardLayout.SYSTEM.getResourceXmlId());
		assertEquals(R.xml.keyboard_letters_de, KeyboardLayout.DE.getResourceXmlId());
		assertEquals(R.xml.keyboard_letters_en_us, KeyboardLayout.IT.getResourceXmlId());
		assertEquals(R.xml.keyboard_letters_en_us, KeyboardLayout.NL.getResourceXmlId());
		assertEquals(R.xml.keyboard_letters_fr, KeyboardLayout.NL_BE.getResourceXmlId());
	}

	@Test
	public void listStartsWithSystemAndStoresNames() {
		Context context = RuntimeEnvironment.getApplication();
		// DE is passed as the current choice, so getSelectedIndex must land on the DE entry in
		// both arrays.
		KeyboardLayout.List list = new KeyboardLayout.List(context, KeyboardLayout.DE);
		String[] values = list.getEntryValues();
		// One entry per enum constant: no layout may be missing or listed twice.
		assertEquals(KeyboardLayout.values().length, values.length);
		assertEquals("SYSTEM", values[0]);
		assertEquals("DE", values[list.getSelectedIndex()]);
		assertEquals(context.getString(R.string.keyboard_layout_german), list.getEntries()[list.getSelectedIndex()]);
		// Entry 0 (SYSTEM) is left out; the other names must already be in plain case-sensitive
		// String order.
		String[] rest = Arrays.copyOfRange(list.getEntries(), 1, values.length);
		String[] sorted = rest.clone();
		Arrays.sort(sorted);
		assertEquals(Arrays.asList(sorted), Arrays.asList(rest));
	}

	/** CameraKeyboard.updateKeyboard sizes the scan and space keys in halves of the Enter key. */
	@Test
	public void everyLayoutHasTheBottomRowTheImeResizes() {
		Context context = RuntimeEnvironment.getApplication();
		// Ordinals 0..n-1 fill the first slots; the two extra slots hold the symbols keyboards.
		int[] xmls = new int[KeyboardLayout.values().length + 2];
		for (KeyboardLayout layout : KeyboardLayout.values()) {
			xmls[layout.ordinal()] = layout.getResourceXmlId();
		}
		xmls[xmls.length - 2] = R.xml.keyboard_symbols;
		xmls[xmls.length - 1] = R.xml.keyboard_symbols_shift;
		for (int xml : xmls) {
			List<Keyboard.Key> keys = new Keyboard(context, xml).getKeys();
			Keyboard.Key special = find(keys, context.getResources().getInteger(R.integer.key_special));
			Keyboard.Key space = find(keys, ' ');
			Keyboard.Key enter = find(keys, '\n');
			// Example: Enter 20 wide gives b = 10, so the special key must be 20 wide at x 20 and
			// space 30 wide at x 40; an odd Enter width is halved with rounding down.
			int b = enter.width / 2;
			// With b = 0, zero-width keys at x 0 would pass every following equality.
			assertTrue(b > 0);
			assertEquals(2 * b, special.width);
			assertEquals(2 * b, special.x);
			assertEquals(4 * b, space.x);
			assertEquals(3 * b, space.width);
		}
		// the tab/@ key of SoftKeyboard.setKeyboardKeyTabOrAt
		assertEquals('@', new Keyboard(context, R.xml.keyboard_symbols).getKeys().get(10).codes[0]);
		assertEquals('@', new Keyboard(context, R.xml.keyboard_symbols_shift).getKeys().get(10).codes[0]);
	}

	/**
	 * Linear search on each key's first code; the first match wins and a missing code fails the
	 * test.
	 */
	private static Keyboard.Key find(List<Keyboard.Key> keys, int code) {
		for (Keyboard.Key key : keys) {
			if (key.codes[0] == code) {
				return key;
			}
		}
		throw new AssertionError("no key " + code);
	}
}
