/*
 * Runs ManualLicense against a local licence server started once for the class on
 * RefusingLicenseServer.DEFAULT_PORT, the port the app's server URL resource points to. Each check
 * types a code, presses Activate and polls the main looper until a result dialog appears. It then
 * confirms that the form is back and reads the refusal reason from the dialog's message. The
 * reason text tells which path refused the code: the server, validation, or key parsing.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.license.moas.server.RefusingLicenseServer;

import java.net.BindException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** ManualLicense: what the user types is refused, with the reason in the result dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TApplication.class)
public class ManualLicenseTest {

	/**
	 * Shared by all tests of the class; set by startLicenceServer and stopped once after the last
	 * test.
	 */
	private static RefusingLicenseServer server;

	/** The licence-server stand-in on the port @string/commons_MOAS_server_url names. */
	@BeforeClass
	public static void startLicenceServer() throws Exception {
		// The bind is retried every 100 ms for up to 60 seconds. After that the last BindException
		// is rethrown and the class fails.
		long end = System.currentTimeMillis() + 60000L;
		while (server == null) {
			try {
				server = RefusingLicenseServer.start(RefusingLicenseServer.DEFAULT_PORT);
			} catch (BindException ex) {
				// another test run holds the port for a few seconds
				if (System.currentTimeMillis() > end)
					throw ex;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopLicenceServer() {
		server.stop();
	}

	/** Types the text, presses Activate and returns the message of the result dialog. */
	private static String activate(ManualLicense activity, String text) throws InterruptedException {
		// Clears the recorded dialogs so the dialog found below can only come from this click.
		ShadowAlertDialog.reset();
		((EditText) activity.findViewById(R.id.manual_license_base64)).setText(text);
		Button activate = activity.findViewById(R.id.manual_license_import);
		assertTrue(activate.isEnabled());
		activate.performClick();
		// Pressing Activate swaps the form for the acquisition view until an answer arrives.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.manual_license_acquisition).getVisibility());
		long end = System.currentTimeMillis() + 30000L;
		// Waits at most 30 seconds in 20 ms steps, idling the main looper so the answer from the
		// background request is delivered.
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no result dialog", dialog);
		// Once answered, the form is shown again, so the screen can take another entry.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.manual_license_form).getVisibility());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void activationCodeIsRefusedByTheLicenceServer() throws Exception {
		ManualLicense activity = Robolectric.buildActivity(ManualLicense.class).setup().get();
		// an empty field is refused before anything is sent
		Button activate = activity.findViewById(R.id.manual_license_import);
		// With an empty field the button is disabled, so the click sends nothing: no acquisition
		// view and no dialog.
		assertFalse(activate.isEnabled());
		activate.performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.manual_license_acquisition).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A short code reaches the server and comes back with the reason "Request rejected by
		// server".
		assertEquals(activity.getString(R.string.commons_manual_license_msg_license_unknown, "Request rejected by server"),
				activate(activity, "ABCD-EFGH-1234"));

		// a second entry in the same screen (the dialog cancelled) gets the answer to its own data
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// A 22-character chunk repeated six times gives 132 characters, cut to 128. This key gets
		// a different reason, which shows the answer belongs to the second request and not the
		// first.
		StringBuilder key = new StringBuilder();
		while (key.length() < 128)
			key.append("QUJDREVGR0hJSktMTU5PUA");
		assertEquals(activity.getString(R.string.commons_manual_license_msg_license_unknown, "Error while validating the license key"),
				activate(activity, key.substring(0, 128)));
	}

	@Test
	public void malformedKeyIsRefused() throws Exception {
		ManualLicense activity = Robolectric.buildActivity(ManualLicense.class).setup().get();
		// Eleven repeats of the 11-character chunk give 121 characters. Its characters are outside
		// the Base64 alphabet, so the key is refused as an invalid licence key.
		StringBuilder key = new StringBuilder();
		while (key.length() < 120)
			key.append("not*base64!");
		assertEquals(activity.getString(R.string.commons_manual_license_msg_license_unknown, "Invalid MOAS license key"),
				activate(activity, key.toString()));
	}
}
