/*
 * Builds the first-run wizard from native views and handles codes typed into its field.
 * createStepUI fills the title and container for steps 0 to 2 and returns FALSE, FALSE, TRUE, or
 * null for any other step. onFieldTextChanged shows the license expiry for one exact code, passes
 * the payload of any other code starting with "#DADE#" to license validation, and asks for the
 * field to be cleared for other text.
 */
package com.milerio.android.barcodekbd.activity;

import android.provider.Settings;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.activity.AbstractSetupWizard;
import com.milerio.android.barcodekbd.BarcodeKeyboardApplication;
import com.milerio.android.barcodekbd.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class implements the Activity showing a User Interface to help when
 * configuring the keyboard for the first time.
 */
public class SetupWizard extends AbstractSetupWizard {
	
	@Override
	protected int getIconId() {
		return R.drawable.icon;
	}

	@Override
	protected Boolean createStepUI(int iStep, TApplication app, TextView txtTitle, LinearLayout container) {
		Boolean bEnabled;

		// Create screen
		switch (iStep) {
		case 0:
			txtTitle.setText(R.string.setup_wizard_wellcome_title);
			this.addTextContent(container, R.string.setup_wizard_wellcome_message);
			bEnabled = Boolean.FALSE;
			break;

		case 1:
			txtTitle.setText(R.string.setup_wizard_kbd_settings_title);
			this.addTextContent(container, R.string.setup_wizard_kbd_settings_message);
			this.addButtonContent(container, R.string.setup_wizard_kbd_settings_button,
					app.getIntentSettings(Settings.ACTION_INPUT_METHOD_SETTINGS));
			bEnabled = Boolean.FALSE;
			break;

		case 2:
			txtTitle.setText(R.string.setup_wizard_kbd_activate_title);
			this.addKeyboardEnabler(
					container,
					app,
					R.string.setup_wizard_kbd_activate_message_long_click,
					R.string.setup_wizard_kbd_activate_message_notification_bar);
			bEnabled = Boolean.TRUE;
			break;
		default:
			// null marks a step beyond the last one.
			bEnabled = null;
		}

		return bEnabled;
	}

	@Override
	protected boolean onFieldTextChanged(EditText edit) {
		boolean bClear;

		// An empty field returns true.
		if (edit.length() == 0) {
			bClear = true;
		} else {

			bClear = false;

			// Extract string
			String sCode = edit.getText().toString();
			// The exact code is checked before the prefix test, because "#DADE#LICENSE" also
			// starts with "#DADE#".
			if (sCode.equals("#DADE#LICENSE")) {

				BarcodeKeyboardApplication app = (BarcodeKeyboardApplication) super.getApplication();
				long lExpirationDate = app.getLicenseExpirationDate();

				// A value of 0 or below means no expiry is stored, and the raw number is shown
				// instead.
				if (lExpirationDate > 0) {
					Calendar expDate = Calendar.getInstance();
					expDate.setTimeInMillis(lExpirationDate);

					edit.setText("Expiration: ");

					// Formats in the device's default time zone and locale, then appends the
					// license type after a space.
					SimpleDateFormat simpl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					edit.append(simpl.format(expDate.getTime()));
					edit.append(" " + app.getLicenseType());
				} else
					edit.setText("No expiration set: " + lExpirationDate);

			} 
			else if (sCode.startsWith("#DADE#")) {
				
				// Removes the six-character prefix, e.g. "#DADE#ABC" gives "ABC".
				String sLicense = sCode.substring(6);
				Log.i("DADE", "license data received");
				
				BarcodeKeyboardApplication app = (BarcodeKeyboardApplication) super.getApplication();
				app.getLicenseInfo().validateAndSetLicenseData(sLicense);
				
				// The license text is removed from the field once it has been handed to
				// validation.
				edit.setText("");
			} 
			else
				bClear = true;
		}
		return bClear;
	}
}
