/*
 * Checks that a licence key given to LicenseInfo is validated through the DataReaderService, bound
 * in the same process, and refused, and that the settings' licence dialog shows the refusal. The
 * test builds the service by hand and registers its binder for bindService, so the application's
 * bind reaches it. The result comes back through a validation listener that fills detail and exp.
 * The test polls those fields while running the main looper, for at most 30 seconds.
 */
package com.milerio.datareader.android.getblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.datareader.android.service.DataReaderService;
import com.milerio.license.ILicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The data reader's licence: the key goes to the service, whose licence refuses it; the settings show it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLicenseTest {

	/**
	 * Set by the validation listener; it stays null until the listener runs, which is what the
	 * first wait loop checks.
	 */
	private String detail;
	private long exp;

	@Test
	public void keyGoesThroughTheServiceAndIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric runs no service on bindService: the manifest's service is created here
		Intent intent = new Intent(app, DataReaderService.class);
		DataReaderService service = Robolectric.buildService(DataReaderService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataReaderService.class),
				service.onBind(intent));

		LicenseInfo info = ((TApplication) app).getLicenseInfo();
		info.setValidationListener(new ILicense.ValidationListener() {
			@Override
			public void onValidation(ILicense<?> license, String d, Throwable cause) {
				detail = d;
				exp = license.getExpirationDate();
			}
		});
		// Repeats a string with characters outside the base64 alphabet until the key is at least
		// 120 characters long.
		StringBuilder key = new StringBuilder();
		while (key.length() < 120)
			key.append("not*base64!");
		info.validateAndSetLicenseData(key.toString());
		// Sleeping gives other threads time to work, while idle runs the callbacks posted to the
		// main looper. The loop stops as soon as detail is set, and the assertions fail if 30
		// seconds pass first.
		long end = System.currentTimeMillis() + 30000L;
		while (detail == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Invalid MOAS license key", detail);
		assertEquals(ILicense.LICENSE_WRONG, exp);
		// After the refusal LicenseInfo reports its state as MISSING.
		assertEquals(LicenseInfo.LicenseState.MISSING, info.getState());

		// the settings' licence entry validates again through the service and shows the refusal
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		prefs.showLicenseDialog(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		end = System.currentTimeMillis() + 30000L;
		// A ProgressDialog is also an AlertDialog, so the loop passes over it and waits until a
		// different dialog becomes the latest one.
		while ((dialog == null || dialog instanceof ProgressDialog) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertNotNull(dialog);
		assertFalse(dialog instanceof ProgressDialog);
		assertEquals(prefs.getString(R.string.commons_preferences_license_status_dialog_msg_err, "Not licensed by the Android Market"),
				shadowOf(dialog).getMessage().toString());
	}
}
