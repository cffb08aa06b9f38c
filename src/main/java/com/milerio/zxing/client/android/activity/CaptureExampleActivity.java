/*
 * Sample scanner screen built on CaptureSkeletonActivity: it supplies the viewfinder and preview
 * views from its layout and switches between a live viewfinder and a result panel. The panel holds
 * the decoded text, a greyscale snapshot and a scan button. A click on the button shows the
 * viewfinder and asks the delegate to start scanning at once. The delegate's onScannerRestarted
 * call hides the panel, and a decoded result brings it back through updateResultView.
 */
package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.ViewfinderView;

/**
 * Example activity used as known from ZXing
 */
public class CaptureExampleActivity extends CaptureSkeletonActivity implements View.OnClickListener {
    private View resultView;
    private Button btnScan;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The layout must be set before the lookups below, because findViewById searches the
        // current content view; super.onCreate only prepares the delegate, which asks for views
        // later, in onResume.
        super.setContentView(R.layout.capture_example);

        resultView = super.findViewById(R.id.capture_example_result);
        btnScan = (Button) super.findViewById(R.id.capture_example_scan);
        btnScan.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume resets the panel to a prompt with no image, which also hides the viewfinder
        // that the delegate has just made visible, so nothing scans until the button is pressed.
        updateResultView("Press scan to start", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public ViewfinderView findViewfinderView() {
        return (ViewfinderView) super.findViewById(R.id.capture_example_viewfinder);
    }

    @Override
    public SurfaceView findSurfaceView() {
        return (SurfaceView) super.findViewById(R.id.capture_example_preview);
    }

    @Override
    public void onScannerRestarted() {
        resultView.setVisibility(View.GONE);
        btnScan.setVisibility(View.GONE);
    }

    @Override
    public void onScannerRead(Result rawResult, Bitmap barcode) {
        updateResultView(rawResult.getText(), barcode);
    }

    private void updateResultView(String result, Bitmap barcode) {
        ImageView barcodeImageView = (ImageView) findViewById(R.id.capture_example_image);

        if (barcode != null) {
            barcodeImageView.setImageBitmap(barcode);
        }
        // INVISIBLE rather than GONE keeps the image's space in the layout when there is no
        // snapshot, so the text does not shift.
        barcodeImageView.setVisibility((barcode == null) ? View.INVISIBLE : View.VISIBLE);

        TextView textView = (TextView) findViewById(R.id.capture_example_barcode);
        textView.setText(result);

        findViewfinderView().setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        btnScan.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        findViewfinderView().setVisibility(View.VISIBLE);
        // A delay of 0 posts the decoder start at once; startScanner does nothing and returns
        // false if the camera has not yet built its decode handler.
        getCaptureSkeletonDelegate().startScanner(0l);
    }
}
