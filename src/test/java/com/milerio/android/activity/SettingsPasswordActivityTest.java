/*
 * Exercises SettingsPasswordActivity in its two modes, set or change, and enter, through the
 * dialog each instance shows. The password is set from the settings screen, then entered wrong and
 * right to unlock, then cleared with the neutral button. The helpers always act on the latest
 * dialog recorded by Robolectric. Checks read the stored preference raw and the decoded value
 * through CommonConfiguration, and each outcome is announced as a broadcast whose action is built
 * from a RESULT value.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.milerio.android.CommonConfiguration;
import com.milerio.android.commons.R;
import com.milerio.android.preference.PreferencesFilterCommon;
import com.milerio.datareader.android.getblue.Preferences;
import com.milerio.android.util.IntentUtil;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings password: set from the settings screen, entered to unlock, cleared. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordActivityTest {

	/**
	 * Builds and shows the activity for the given intent; its dialog becomes the latest one the
	 * helpers use.
	 */
	private SettingsPasswordActivity start(Intent intent) {
		SettingsPasswordActivity activity = Robolectric.buildActivity(SettingsPasswordActivity.class, intent).setup().get();
		return activity;
	}

	private static AlertDialog dialog() {
		// Each started activity shows its dialog, so the latest dialog is the one of the most
		// recently started screen.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void type(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	private static boolean visible(int id) {
		return dialog().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static List<Intent> broadcasts() {
		// Broadcasts are kept in sending order, so the last one is the newest outcome.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	private static String stored() {
		// The raw stored value, or null when no password is set.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(PreferencesFilterCommon.PREF_COMMON_PASSWORD, null);
	}

	@Test
	public void changeFromSettingsThenEnterThenClear() {
		CommonPreferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// The password entry of the settings starts the activity in change mode; its intent is
		// taken from the settings' shadow.
		prefs.onPreferenceClick(prefs.findPreference(PreferencesFilterCommon.PREF_COMMON_PASSWORD));
		SettingsPasswordActivity change = start(shadowOf(prefs).getNextStartedActivity());

		// empty, then different: refused, the dialog stays
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming with both fields empty shows the empty-password note.
		assertTrue(visible(R.id.commons_pwdDialog_txtEmptyPwd));
		type(R.id.commons_pwdDialog_edNewPwd, "s3cret");
		type(R.id.commons_pwdDialog_edConfirmPwd, "s3cre7");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A confirmation that differs only in its last character shows the mismatch note. The
		// screen stays open and nothing is stored.
		assertTrue(visible(R.id.commons_pwdDialog_txtDifferentPwd));
		assertFalse(change.isFinishing());
		assertNull(stored());

		type(R.id.commons_pwdDialog_edConfirmPwd, "s3cret");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(change.isFinishing());
		assertEquals(change.getString(R.string.commons_pwdDialog_toast_settingsProtected), ShadowToast.getTextOfLatestToast());
		// A matching pair finishes the screen, shows the protected toast and broadcasts
		// PASSWORD_CHANGED.
		assertEquals(IntentUtil.enumToParameter(SettingsPasswordActivity.RESULT.PASSWORD_CHANGED),
				broadcasts().get(broadcasts().size() - 1).getAction());
		assertNotNull(stored());
		// The stored value must not contain the typed text, yet CommonConfiguration decodes it
		// back to "s3cret".
		assertFalse(stored().contains("s3cret"));
		assertEquals("s3cret", CommonConfiguration.getInstance(change).getPasswordDecoded());

		// enter: the wrong one is refused, the right one unlocks
		Intent enter = new Intent(change, SettingsPasswordActivity.class)
				.putExtra(SettingsPasswordActivity.EXTRA_MODE, SettingsPasswordActivity.ViewMode.ENTER_PASSWORD);
		SettingsPasswordActivity unlock = start(enter);
		type(R.id.commons_pwdDialog_edPwd, "guess");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A wrong entry shows the invalid note and keeps the screen open; the right one finishes
		// it with a PASSWORD_CORRECT broadcast.
		assertTrue(visible(R.id.commons_pwdDialog_txtInvalidPwd));
		assertFalse(unlock.isFinishing());
		type(R.id.commons_pwdDialog_edPwd, "s3cret");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(unlock.isFinishing());
		assertEquals(IntentUtil.enumToParameter(SettingsPasswordActivity.RESULT.PASSWORD_CORRECT),
				broadcasts().get(broadcasts().size() - 1).getAction());

		// clear
		Intent again = new Intent(change, SettingsPasswordActivity.class)
				.putExtra(SettingsPasswordActivity.EXTRA_MODE, SettingsPasswordActivity.ViewMode.CHANGE_PASSWORD);
		start(again);
		// In change mode the neutral button clears the password: both the stored preference and
		// the decoded value become null.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertNull(stored());
		assertNull(CommonConfiguration.getInstance(change).getPasswordDecoded());
	}

	@Test
	public void withoutPasswordEveryEntryIsRefused() {
		Intent enter = new Intent(RuntimeEnvironment.getApplication(), SettingsPasswordActivity.class)
				.putExtra(SettingsPasswordActivity.EXTRA_MODE, SettingsPasswordActivity.ViewMode.ENTER_PASSWORD);
		SettingsPasswordActivity unlock = start(enter);
		// With no password set, the empty entry is refused with the invalid note like any wrong
		// one.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(visible(R.id.commons_pwdDialog_txtInvalidPwd));
		assertFalse(unlock.isFinishing());
		// Back closes the dialog and the screen
		dialog().cancel();
		// The cancel is handled on the main looper, so it must be idled before the screen reports
		// finishing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(unlock.isFinishing());
	}
}
