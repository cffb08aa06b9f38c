package com.milerio.android.barcodekbd.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.milerio.android.barcodekbd.R;
import com.milerio.zxing.client.android.CameraScannerActivity;
import com.milerio.zxing.client.android.CameraScannerList;

/**
 * This activity must invoke an external barcode scanner. After barcode is read, the string is send as barcode result
 * event.
 */
public class BarcodeScannerWrapper extends AbstractBarcodeScannerActivity {

    /*
     * (non-Javadoc)
     * @see com.milerio.android.barcodekbd.activity.AbstractBarcodeScannerActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be set before the install views are looked up by
        // isProgressDialogBoxEnabled or startBarcodeScanner.
        setContentView(R.layout.barcode_scanner);
    }

    /*
     * (non-Javadoc)
     * @see com.milerio.android.barcodekbd.activity.AbstractBarcodeScannerActivity#startBarcodeScanner()
     */
    @Override
    protected void startBarcodeScanner() {
        // The selected scanner is cast to CameraScannerActivity. A null value shows the install
        // prompt instead.
        final CameraScannerActivity cameraScannerActivity = (CameraScannerActivity) super.getBarcodeScannerTO();
        if (cameraScannerActivity == null) {
            final View barcodeScannerLayout = findViewById(R.id.barcode_scanner_layout);
            barcodeScannerLayout.setVisibility(View.VISIBLE);

            final Button button = (Button) findViewById(R.id.barcode_scanner_install);
            button.setOnClickListener(this);
        }
        else {
            try {
                // Return Intent to start the CameraScannerActivity
                final Intent intent = cameraScannerActivity.getIntent(this);
                // The return value is ignored. The character set is added only when the caller
                // supplied one.
                super.configureScannerIntent(intent);
                startActivityForResult(intent, 0);
            } catch (Throwable ex) {
                // ActivityNotFoundException, whether thrown directly or as a cause, switches to
                // the default scanner. That scanner is stored as the selection so later scans use
                // it. Any other failure opens the preferences with request code 1.
                if (ex instanceof ActivityNotFoundException
                    || ex.getCause() instanceof ActivityNotFoundException) {
                    // If it is not possible to start an external activity, a fallback must be used.
                    final CameraScannerList list = CameraScannerList.create(this);
                    final CameraScannerActivity fallbackActivity =
                        (CameraScannerActivity) list.getDefaultCameraScanner();
                    // The new selected scanner key must be set!
                    configuration.setCameraScannerSelected(fallbackActivity.getKey());
                    // Return Intent to start the Fallback CameraScannerActivity
                    final Intent intent = fallbackActivity.getIntent(this);
                    super.configureScannerIntent(intent);
                    startActivityForResult(intent, 0);
                }
                else {
                    Intent intent = new Intent(this, CameraKeyboardPreferences.class);
                    startActivityForResult(intent, 1);
                }
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result, including a return from the preferences, finishes the activity. Only
        // RESULT_OK reads SCAN_RESULT, and the barcode is held until onDestroy.
        if (resultCode == RESULT_OK) {
            String transCode = intent.getStringExtra("SCAN_RESULT");
            super.sendBarcode(transCode, false);
        }
        finish();
    }
    
}
