package com.milerio.android.barcodekbd.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.milerio.android.barcodekbd.CameraConfiguration;
import com.milerio.android.barcodekbd.CameraKeyboard;
import com.milerio.android.barcodekbd.R;
import com.milerio.zxing.client.android.CameraScanner;
import com.milerio.zxing.client.android.ZxingConfiguration;

/**
 * This activity must invoke an external barcode scanner. After barcode is read, the string is send as barcode result
 * event.
 */
public abstract class AbstractBarcodeScannerActivity extends DemoJammerActivity
    implements View.OnClickListener {

    public static final String PARAM_SHOW_DEMO = "demo";

    private String barcode;

    private boolean shownDemoBeforeScan;

    protected ZxingConfiguration configuration;

    /*
     * (non-Javadoc)
     * @see com.milerio.android.barcodekbd.activity.DemoJammerActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        final CameraConfiguration configuration = new CameraConfiguration(this);
        this.configuration = configuration.getZxingConfiguration();

        final Bundle b = getIntent().getExtras();
        if (b != null) {
            // Without extras the scan starts without the demo.
            shownDemoBeforeScan = b.getBoolean(PARAM_SHOW_DEMO, false);
        }
        else {
            shownDemoBeforeScan = false;
        }
    }

    /** Intent helper
     * @param intent The intent to configure
     *
     * @return <code>true</code> if a configuration was applied to <code>intent</code>
     */
    protected boolean configureScannerIntent(Intent intent) {
        // Only CHARACTER_SET is copied from the calling intent. The result is false when the
        // calling intent or that extra is absent.
        boolean isConfigured = false;

        final Intent callIntent = super.getIntent();

        if (callIntent==null) {
            isConfigured = false;
        }
        else {
            final String charSet = callIntent.getStringExtra("CHARACTER_SET");
            
            if (charSet!=null) {
                intent.putExtra("CHARACTER_SET", charSet);
                isConfigured = true;
            }
        }

        return isConfigured;

    }
    
    /*
     * (non-Javadoc)
     * @see com.milerio.android.barcodekbd.activity.DemoJammerActivity#isProgressDialogBoxEnabled()
     */
    @Override
    protected boolean isProgressDialogBoxEnabled() {
        boolean enableProgressDialogBox = false;

        final CameraScanner barcodeScanner = getBarcodeScannerTO();
        if (barcodeScanner == null) {
            final View barcodeScannerLayout = findViewById(R.id.barcode_scanner_layout);
            barcodeScannerLayout.setVisibility(View.VISIBLE);

            final Button button = (Button) findViewById(R.id.barcode_scanner_install);
            button.setOnClickListener(this);
        }
        else {
            // With no scanner selected, the install prompt is shown instead of a dialog. With the
            // demo flag, true is returned so the demo runs first and onDemoAccepted starts the
            // scanner. Otherwise the scanner starts at once.
            if (shownDemoBeforeScan) {
                enableProgressDialogBox = true;
            }
            else {
                startBarcodeScanner();
            }
        }

        return enableProgressDialogBox;
    }

    /*
     * (non-Javadoc)
     * @see com.milerio.android.barcodekbd.activity.DemoJammerActivity#onDemoAccepted()
     */
    @Override
    protected void onDemoAccepted() {
        startBarcodeScanner();
    }

    /*
     * (non-Javadoc)
     * Continue starts the scanner, whose result ends this activity (onActivityResult); Buy ends it at once.
     * @see com.milerio.android.barcodekbd.activity.DemoJammerActivity#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_DEMO_CONTINUE) {
            onDemoAccepted();
        }
        else {
            super.onClick(dialog, which);
        }
    }

    /**
     * Start the barcode scanner. Attention, the demo is already done.
     */
    protected abstract void startBarcodeScanner();

    /**
     * Set barcode to send
     *
     * @param data The barcode data
     * @param immediatly if <code>true</code> the barcode is send immediatly else in method {@link #onDestroy}
     */
    public void sendBarcode(String data, boolean immediatly) {
        // true sends now and drops any pending barcode. false keeps only the latest value until
        // onDestroy.
        if (immediatly) {
            barcode = null;
            CameraKeyboard.BarcodeScannerIntentFilter.sendBarCodeEvent(this, data, false);
        }
        else{
            barcode = data;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.milerio.android.barcodekbd.activity.DemoJammerActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A barcode deferred by sendBarcode(data, false) is sent here, after super.onDestroy.
        // Sending with true clears the field, so it goes out only once.
        if (barcode != null) {
            sendBarcode(barcode, true);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Not installed
        final Uri uri = Uri.parse(getString(R.string.barcode_scanner_market_uri));
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

        // The activity is closed after opening the market page, so it does not stay behind it.
        finish();
    }

    public CameraScanner getBarcodeScannerTO() {
        // May be null when no scanner is selected. Callers check for this.
        return configuration.getCameraScannerSelected();
    }

}
