/*
 * Binds the camera keyboard to an editor through KeyboardRun and checks what its keys produce. It
 * covers letters with shift, caps lock and delete, a national layout chosen in the preferences,
 * the symbol keyboards of a phone field, the enter key following the editor's action, and the
 * options dialog behind a long press of the mode key. KeyboardRun holds the view, the input method
 * and the field; its tap, type and longPress calls chain in the order keys are pressed, and idle
 * runs queued work before results are read.
 */
package com.milerio.android.barcodekbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.milerio.android.barcodekbd.activity.CameraKeyboardPreferences;
import com.milerio.android.barcodekbd.activity.DataModifierListEditor;
import com.milerio.android.barcodekbd.preference.PreferencesFilterBarcodeKeyboard;

/** Typing with the Barcode Keyboard into a bound editor, and its options dialog. */
@RunWith(BarcodeKeyboardTestRunner.class)
public class CameraKeyboardTest {

	@After
	public void unbind() {
		// Unbinds after every test, whether it passed or failed.
		KeyboardRun.reset();
	}


	private static final int TEXT = InputType.TYPE_CLASS_TEXT;

	@Test
	public void typesLettersWithShiftCapsLockAndDelete() throws Exception {
		KeyboardRun run = new KeyboardRun(CameraKeyboard.class).edit(TEXT, EditorInfo.IME_ACTION_DONE, "com.example");
		// A single shift tap capitalizes only the next letter: ab, then C, then d gives abCd.
		run.type("ab").tap(Keyboard.KEYCODE_SHIFT).type("cd");
		assertEquals("abCd", run.text());
		// Delete removes the d, and a long press on shift locks capitals, so e and f become EF. A
		// later shift tap ends the lock, so g stays lower case: abC + EF + g.
		run.tap(Keyboard.KEYCODE_DELETE).longPress(Keyboard.KEYCODE_SHIFT).type("ef").tap(Keyboard.KEYCODE_SHIFT).type("g");
		assertEquals("abCEFg", run.text());
		// swipe left deletes, the scan key sits where the layout puts it
		run.ime.swipeLeft();
		// The text is read only after idle has run the work the swipe queued.
		KeyboardRun.idle();
		assertEquals("abCEF", run.text());
	}

	@Test
	public void nationalLayoutFromTheSettings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The ES layout is stored before the keyboard is built on the next line, since the layout
		// is taken from the settings.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PreferencesFilterBarcodeKeyboard.PREF_KEYBOARD_LAYOUT, "ES").commit();
		KeyboardRun run = new KeyboardRun(CameraKeyboard.class).edit(TEXT, 0, "com.example");
		// The ñ code comes from the key_n_tilde resource. Shift and then the code below give the
		// capital, so the text is pa + ñ + o + Ñ.
		run.type("pa").tap(context.getResources().getInteger(R.integer.key_n_tilde)).type("o");
		run.tap(Keyboard.KEYCODE_SHIFT).tap(LatinKeyboard_N_TILDE);
		assertEquals("pa\u00f1o\u00d1", run.text());
	}

	/**
	 * Key code that types Ñ when tapped after shift in the ES layout.
	 */
	private static final int LatinKeyboard_N_TILDE = -104;

	@Test
	public void numberFieldsGetTheSymbolsAndTheModeKeySwitches() throws Exception {
		KeyboardRun run = new KeyboardRun(CameraKeyboard.class).edit(InputType.TYPE_CLASS_PHONE, 0, "com.example");
		// A phone field opens on the symbols, where 1, 2 and # are keys.
		run.type("12").tap('#');
		// key 10: tab on the symbols, '@' on the shifted symbols
		assertEquals('\t', run.view.getKeyboard().getKeys().get(10).codes[0]);
		run.tap(Keyboard.KEYCODE_SHIFT);
		assertEquals('@', run.view.getKeyboard().getKeys().get(10).codes[0]);
		// A second shift tap returns to the plain symbols, and the mode key switches to the
		// letters, where key('q') only looks up a key and types nothing, as 12#3 shows. A second
		// mode tap goes back so that 3 can be typed.
		run.tap(Keyboard.KEYCODE_SHIFT).tap(Keyboard.KEYCODE_MODE_CHANGE);
		run.key('q');
		run.tap(Keyboard.KEYCODE_MODE_CHANGE).type("3");
		assertEquals("12#3", run.text());
	}

	@Test
	public void enterFollowsTheEditorsAction() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		KeyboardRun run = new KeyboardRun(CameraKeyboard.class).edit(TEXT, EditorInfo.IME_ACTION_GO, "com.example");
		// A one-element array lets the lambda record the action id it receives; -1 means no action
		// reached the field.
		final int[] action = { -1 };
		run.field.setOnEditorActionListener((v, actionId, event) -> {
			action[0] = actionId;
			return true;
		});
		// With IME_ACTION_GO the enter key carries the go label, and tapping it sends GO to the
		// field's editor action listener instead of typing.
		assertEquals(context.getString(R.string.keyboard_key_go), run.key('\n').label);
		run.tap('\n');
		assertEquals(EditorInfo.IME_ACTION_GO, action[0]);

		// Rebinds the same run to a multi-line field with IME_FLAG_NO_ENTER_ACTION. Enter now
		// shows an icon and no label, and it arrives as a single KEYCODE_ENTER key event recorded
		// in run.keys.
		run.edit(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_FLAG_NO_ENTER_ACTION, "com.example");
		assertNull(run.key('\n').label);
		assertTrue(run.key('\n').icon != null);
		run.tap('\n');
		assertEquals(Arrays.asList(KeyEvent.KEYCODE_ENTER), run.keys);
	}

	@Test
	public void longPressOpensTheOptions() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The dialog must list exactly as many items as this array has, and items are then chosen
		// by index.
		String[] options = context.getResources().getStringArray(R.array.barcodekbd_options_entries);
		KeyboardRun run = new KeyboardRun(CameraKeyboard.class).edit(TEXT, 0, "com.example");

		// Index 2 opens the keyboard settings and index 1 the rule editor, each started from the
		// application context.
		assertEquals(CameraKeyboardPreferences.class.getName(), chooseOption(run, options.length, 2).getComponent().getClassName());
		assertEquals(DataModifierListEditor.class.getName(), chooseOption(run, options.length, 1).getComponent().getClassName());
		// scanning needs a camera: none here
		assertNull(chooseOption(run, options.length, 0));
		assertEquals(context.getString(R.string.barcodekbd_no_camera), ShadowToast.getTextOfLatestToast());
		// the input method picker is the system's
		assertNull(chooseOption(run, options.length, 3));
	}

	/**
	 * Long-presses the mode key, checks the options dialog is showing with count items, and clicks
	 * item which. The click's work runs at idle. The result is the next activity the application
	 * started, or null if none was started.
	 */
	private static Intent chooseOption(KeyboardRun run, int count, int which) {
		run.longPress(Keyboard.KEYCODE_MODE_CHANGE);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(count, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(which);
		KeyboardRun.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
