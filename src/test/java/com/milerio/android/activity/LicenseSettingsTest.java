/*
 * Checks the licence parts of the settings in a Robolectric run. The licence status dialog is
 * opened and its manual-entry button clicked. The Buy handler is called directly, and the billing
 * screen is started on its own. Results arrive on the main looper, so the awaitDialog helper polls
 * it until a final dialog appears. That dialog's message is then compared with resource strings
 * formatted with the expected reason.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence entry of the settings, Buy, and the billing screen of this build (billing off). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TApplication.class)
public class LicenseSettingsTest {

	/** Runs the main looper until an alert dialog other than a progress dialog is shown. */
	private static AlertDialog awaitDialog() throws InterruptedException {
		// Polls for at most 30 seconds, sleeping 20 ms between passes and idling the main looper
		// each pass. This lets results posted back from background work run.
		long end = System.currentTimeMillis() + 30000L;
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is itself an AlertDialog, so the loop keeps waiting while the latest
		// dialog is still the validation progress.
		while ((dialog == null || dialog instanceof ProgressDialog) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull("no dialog", dialog);
		assertFalse("still validating", dialog instanceof ProgressDialog);
		return dialog;
	}

	@Test
	public void licenceEntryShowsNotValidatedAndOffersManualEntry() throws Exception {
		// a normal permission of the manifest: granted at install
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		CommonPreferences prefs = Robolectric.buildActivity(CommonPreferences.class).setup().get();
		prefs.showLicenseDialog(true);
		AlertDialog dialog = awaitDialog();
		// The error template is filled with the reason "Not licensed by the Android Market"; the
		// neutral button offers manual entry.
		assertEquals(prefs.getString(R.string.commons_preferences_license_status_dialog_msg_err, "Not licensed by the Android Market"),
				shadowOf(dialog).getMessage().toString());
		assertEquals(prefs.getString(R.string.commons_preferences_license_status_dialog_btn_manual),
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent manual = shadowOf(prefs).getNextStartedActivity();
		assertEquals(ManualLicense.class.getName(), manual.getComponent().getClassName());
		// The default true makes the check fail if the extra is missing, so it proves the manual
		// screen was started with progressStarted set to false.
		assertFalse(manual.getBooleanExtra("progressStarted", true));
	}

	@Test
	public void buyOpensTheMarket() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Calls the Buy handler directly with no dialog, as if its positive button were pressed;
		// the handler must start a VIEW intent on the market address from the resources.
		new FullVersionInstaller(activity).onClick(null, DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(activity.getString(R.string.commons_full_version_market), market.getDataString());
	}

	@Test
	public void billingScreenStartedDirectlyShowsUnsupportedService() throws Exception {
		// Built without any licence intent, the billing screen must end in the unsupported-service
		// message rather than a progress dialog.
		GooglePlayBillingLicense billing = Robolectric.buildActivity(GooglePlayBillingLicense.class).setup().get();
		assertEquals(billing.getString(R.string.commons_billing_license_msg_unsupported_google_play_service),
				shadowOf(awaitDialog()).getMessage().toString());
	}
}
