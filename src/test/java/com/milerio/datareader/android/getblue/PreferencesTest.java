/*
 * Opens Preferences from Main's settings menu and changes values through each preference's change
 * listener. It then checks both what Configuration reads back and the effect on Main's running
 * input. The edit helper does what a preference dialog does: it asks the listener first and stores
 * the value only if the listener accepts it, so a refused value never reaches the shared
 * preferences. The test hands Main the settings result before writing new data, then checks that
 * packets split at the new separator and that the row limit holds.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.milerio.datareader.android.getblue.AppRun.Peer;
import com.milerio.datareader.android.getblue.preference.PreferencesFilterGetBlue;
import com.milerio.datareader.android.service.DataReaderService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Settings from Main's menu, and their effect once back on Main. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final ServiceController<DataReaderService> service = AppRun.service(null);
	private final Peer in;

	public PreferencesTest() throws Exception {
		in = new Peer();
	}

	@After
	public void stop() throws Exception {
		service.destroy();
		in.close();
	}

	/** What the preference's dialog does with a new value: ask the listener, then store it. */
	private static boolean edit(Preference preference, String value) {
		boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
		if (accepted && preference instanceof EditTextPreference)
			((EditTextPreference) preference).setText(value);
		else if (accepted)
			((ListPreference) preference).setValue(value);
		return accepted;
	}

	@Test
	public void settingsTakeEffect() throws Exception {
		AppRun.storeTcp(in, true);
		ActivityController<Main> controller = AppRun.main(null);
		final Main main = controller.get();
		main.findViewById(R.id.main_command_start).performClick();
		in.accept();

		shadowOf(main).clickMenuItem(R.id.main_menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();

		EditTextPreference separator = (EditTextPreference) settings.findPreference(PreferencesFilterGetBlue.PREF_DATA_SEPARATOR);
		// The separator "a(b" is refused. The toast is built from the error string with the
		// arguments 4 and the refused text, and ";" is then accepted.
		assertFalse(edit(separator, "a(b"));
		assertEquals(main.getString(R.string.preferences_data_separator_error, 4, "a(b"), ShadowToast.getTextOfLatestToast());
		assertTrue(edit(separator, ";"));

		// raw mode turns the packet settings off
		CheckBoxPreference raw = (CheckBoxPreference) settings.findPreference(PreferencesFilterGetBlue.PREF_RAW_MODE);
		// Each click toggles the checkbox: the first turns raw mode on and disables the separator,
		// and the second turns it off and enables it again.
		raw.performClick(settings.getPreferenceScreen());
		assertFalse(separator.isEnabled());
		raw.performClick(settings.getPreferenceScreen());
		assertTrue(separator.isEnabled());

		// Both connection settings take "7", which Configuration reads back below as the retry
		// attempts and the retry timeout.
		for (String key : new String[] { PreferencesFilterGetBlue.PREF_CONNECTION_ATTEMPTS, PreferencesFilterGetBlue.PREF_CONNECTION_PAUSE })
			assertTrue(edit(settings.findPreference(key), "7"));
		assertTrue(edit(settings.findPreference(PreferencesFilterGetBlue.PREF_MAX_ROWS_DATA), "2"));
		ListPreference boot = (ListPreference) settings.findPreference(PreferencesFilterGetBlue.PREF_STARTUP_ON_BOOT);
		assertTrue(edit(boot, "SERVICE_STARTED"));
		// The list's summary follows the stored value: SERVICE_STARTED shows entry 1 of the
		// summaries array.
		assertEquals(main.getResources().getStringArray(R.array.preferences_startup_on_boot_entrySummaries)[1], boot.getSummary());
		settings.finish();

		// A new Configuration reads the stored preferences, so these checks show the edits were
		// saved and not just displayed.
		Configuration configuration = new Configuration(RuntimeEnvironment.getApplication());
		assertEquals(7, configuration.getRetriesAttempts());
		assertEquals(7, configuration.getRetriesTimeout());
		assertEquals(Configuration.STARTUP_SERVICE_STARTED, configuration.getStartupOnBoot());

		// back on Main: the running input splits at ';' and the output keeps 2 rows
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		// ";" splits this into the three packets a, b and c. With the row limit at 2 only the two
		// newest stay, newest first, so the list holds c then b.
		in.write("a;b;c;");
		AppRun.until("the last packet", () -> AppRun.output(main).contains("c"));
		assertEquals(Arrays.asList("c", "b"), AppRun.output(main));
		controller.destroy();
	}
}
