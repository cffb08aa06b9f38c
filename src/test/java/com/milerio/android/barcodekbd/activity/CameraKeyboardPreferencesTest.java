/*
 * Opens the CameraKeyboardPreferences activity and works its preferences by calling their click
 * and change listeners directly, then checks stored configuration, summaries, enabled state,
 * toasts and started activities. One test also starts the real keyboard through KeyboardRun to see
 * the stored search-key setting take effect. The test device has no camera and no hardware
 * scanner, which several expectations depend on; KeyboardRun.reset after each test drops the
 * singletons built along the way.
 */
package com.milerio.android.barcodekbd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.KeyEvent;

import com.milerio.android.barcodekbd.BarcodeKeyboardTestRunner;
import com.milerio.android.barcodekbd.CameraConfiguration;
import com.milerio.android.barcodekbd.CameraKeyboard;
import com.milerio.android.barcodekbd.KeyboardRun;
import com.milerio.android.barcodekbd.R;
import com.milerio.android.barcodekbd.preference.PreferencesFilterBarcodeKeyboard;
import com.milerio.zxing.client.android.preference.PreferencesFilterZxing;

/** The keyboard settings screen: search key, rules, layout, hardware scanner, and the camera scanner's options. */
@RunWith(BarcodeKeyboardTestRunner.class)
public class CameraKeyboardPreferencesTest {

	@After
	public void reset() {
		KeyboardRun.reset();
	}

	private static CameraKeyboardPreferences open() {
		// setup takes the activity through create, start and resume, so the preference screen
		// exists before any lookup.
		return Robolectric.buildActivity(CameraKeyboardPreferences.class).setup().get();
	}

	private static Preference pref(CameraKeyboardPreferences screen, String key) {
		PreferenceScreen ps = screen.getPreferenceScreen();
		// findPreference searches nested groups of the root screen; an unknown key gives null and
		// the next listener call throws.
		return ps.findPreference(key);
	}

	private static void click(Preference pref) {
		// Calls the screen's own listener instead of performClick, then idles so posted work such
		// as dialogs runs.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		KeyboardRun.idle();
	}

	/** What the screen does with a value the user picked or typed. */
	private static boolean change(Preference pref, Object value) {
		// Only the listener runs, so the returned flag tells whether the screen accepts the value;
		// the Preference does not store anything itself here.
		boolean accepted = pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
		KeyboardRun.idle();
		return accepted;
	}

	@Test
	public void searchKeyCanStartAScan() throws Exception {
		CameraKeyboardPreferences screen = open();
		click(pref(screen, PreferencesFilterBarcodeKeyboard.PREF_SCANNER_ON_SEARCH));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the list dialog turns scan-on-search on, as the configuration check confirms.
		shadowOf(dialog).clickOnItem(1);
		assertTrue(new CameraConfiguration(screen).doesScanOnSearchButton());

		// the keyboard now scans on the search key: here, without a camera, it says so
		KeyboardRun run = new KeyboardRun(CameraKeyboard.class).edit(InputType.TYPE_CLASS_TEXT, 0, "com.example");
		// true means the search key was consumed; with no camera registered the keyboard answers
		// with the no-camera toast.
		assertTrue(run.ime.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertEquals(screen.getString(R.string.barcodekbd_no_camera), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rulesOpenTheirEditor() {
		CameraKeyboardPreferences screen = open();
		click(pref(screen, PreferencesFilterBarcodeKeyboard.PREF_BARCODEKBD_POLICIES));
		assertEquals(DataModifierListEditor.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void layoutAndHardwareScanner() {
		CameraKeyboardPreferences screen = open();
		ListPreference layout = (ListPreference) pref(screen, PreferencesFilterBarcodeKeyboard.PREF_KEYBOARD_LAYOUT);
		// Before any change the layout value is SYSTEM.
		assertEquals("SYSTEM", layout.getValue());
		assertTrue(change(layout, "DE"));
		// The summary embeds the display name of the chosen layout, here German.
		assertEquals(screen.getString(R.string.barcodekbd_preferences_keyboard_layout_summary,
				screen.getString(R.string.keyboard_layout_german)), layout.getSummary());

		// no hardware scanner here: its timings are off until one is chosen
		Preference name = pref(screen, PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_NAME);
		Preference autoStop = pref(screen, PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_AUTO_STOP);
		Preference delay = pref(screen, PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_SCANS_DELAY);
		assertEquals(screen.getString(R.string.barcodekbd_preferences_hardscanner_name_summary_none), name.getSummary());
		assertFalse(autoStop.isEnabled());
		// Choosing "ARBOR GLADIUS" as scanner name enables both timing preferences.
		assertTrue(change(name, "ARBOR GLADIUS"));
		assertTrue(autoStop.isEnabled() && delay.isEnabled());

		// auto-stop at least 1 s, delay at least 0 s
		assertFalse(change(autoStop, "0"));
		assertEquals(screen.getString(R.string.commons_message_invalid_value), ShadowToast.getTextOfLatestToast());
		assertTrue(change(autoStop, "3"));
		// An accepted value is formatted into the summary.
		assertEquals(screen.getString(R.string.barcodekbd_preferences_hardscanner_auto_stop_summary, "3"), autoStop.getSummary());
		assertFalse(change(delay, "-1"));
		assertTrue(change(delay, "0"));
	}

	@Test
	public void cameraScannerOptions() {
		CameraKeyboardPreferences screen = open();
		ListPreference scanner = (ListPreference) pref(screen, PreferencesFilterZxing.PREF_CAMERA_SCANNER);
		// the internal scanners are offered; without a camera the choice is off
		assertTrue(scanner.getEntries().length >= 1);
		assertFalse(scanner.isEnabled());
		assertEquals(screen.getString(R.string.zxing_preferences_camera_scanner_summary_no_scanner), scanner.getSummary());
		// Batch scanning options are only checked for presence on the screen, not for behaviour.
		assertTrue(pref(screen, PreferencesFilterZxing.PREF_BATCH_ENABLED) != null);
		assertTrue(pref(screen, PreferencesFilterZxing.PREF_BATCH_PAUSE) != null);
	}
}
