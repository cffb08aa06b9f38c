/*
 * Lets the user type an activation key and start a license acquisition with it through the base
 * class. The screen also shows the device's system id, and the text watcher enables the import
 * button only while the key field holds text. When the acquisition ends, getDialogMessage turns
 * the result code into the text for the base class dialog.
 */
package com.milerio.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;

/**
 * Show the activation key input view for manual license acquisition.
 */
public class ManualLicense extends AbstractLicenseAcquisition implements View.OnClickListener, TextWatcher {

    /**
     * Static, so a level change made with the hidden key outlives this activity instance.
     */
    private static ILogger logger = LoggerFactory.getLogger("ManualLicense");

    protected EditText fldLicenseContent;
    private Button btnImport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.commons_manual_license);

        final View userView = super.findViewById(R.id.manual_license_form);
        final View progressView = super.findViewById(R.id.manual_license_acquisition);

        this.fldLicenseContent = (EditText) super.findViewById(R.id.manual_license_base64);
        this.fldLicenseContent.addTextChangedListener(this);

        this.btnImport = (Button) super.findViewById(R.id.manual_license_import);
        this.btnImport.setOnClickListener(this);

        TApplication application = (TApplication) super.getApplication();
        TextView tv = (TextView) super.findViewById(R.id.manual_license_device_id);
        // The system id fills the format argument of the label resource.
        tv.setText(this.getString(R.string.commons_manual_license_device_id, application.getSystemId()));

        super.onCreateFinished(savedInstanceState, userView, progressView);
    }

    @Override
    public void onClick(View v) {
        if (v == this.btnImport) {
            String activationKey = this.fldLicenseContent.getText().toString();
            // An empty key does nothing.
            if (activationKey.length() != 0) {
                // Hidden key that enables debug logging
                if (activationKey.equals("#DEBUG#")) {
                    // Level 0 is set on this class's logger, and the field is cleared so the key
                    // is not submitted as a license.
                    logger.setLevel((short) 0);
                    Toast.makeText(this, "Log level changed", Toast.LENGTH_SHORT).show();
                    this.fldLicenseContent.setText("");
                } else {
                    this.startLicenseAcquisition(activationKey);
                }
            }
        }
    }

    @Override
    protected String getDialogMessage(int licenseType, int result, String detail, Throwable error) {

        final int msgId;
        // Type 79 switches results 0, 1 and 2 to the resource messages named google_ok and
        // google_ko.
        boolean isGooglePlay = (licenseType == 79);
        // Example: result 2 for any other type gives the unknown-license message, and result 3
        // gives the reset message for every type.
        switch (result) {
            case 0:
                msgId = isGooglePlay ? R.string.commons_manual_license_msg_license_google_ok
                        : R.string.commons_manual_license_msg_license_saved;
                break;

            case 2:
                msgId = isGooglePlay ? R.string.commons_manual_license_msg_license_google_ko
                        : R.string.commons_manual_license_msg_license_unknown;
                break;

            case 1:
                msgId = isGooglePlay ? R.string.commons_manual_license_msg_license_google_ko
                        : R.string.commons_manual_license_msg_license_exception;
                break;

            case 3:
                msgId = R.string.commons_manual_license_msg_license_reset;
                break;

            // Unknown codes reuse the exception message with a detail naming the code, e.g.
            // 'Unsupported result 7'.
            default:
                msgId = R.string.commons_manual_license_msg_license_exception;
                detail = "Unsupported result " + result;
                break;
        }

        // detail fills the resource's format argument; a resource without a placeholder ignores
        // it.
        return this.getString(msgId, detail);
    }

    @Override
    public void afterTextChanged(Editable data) {
        // Also runs when the debug key clears the field, which disables the button again.
        this.btnImport.setEnabled(data.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
