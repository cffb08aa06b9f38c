/*
 * Stand-in for the ZXing Barcode Scanner app's CaptureActivity (not published as a library): the
 * landscape camera scanner that answers the "com.google.zxing.client.android.SCAN" intent. It
 * scans as soon as the preview surface exists and returns the text as SCAN_RESULT.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.milerio.zxing.client.android.activity.CaptureSkeletonActivity;

public class CaptureActivity extends CaptureSkeletonActivity implements SurfaceHolder.Callback {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.capture);
	}

	@Override
	public void onResume() {
		super.onResume();
		getCaptureSkeletonDelegate().startScanner(0L);
		findSurfaceView().getHolder().addCallback(this);
	}

	@Override
	public void onPause() {
		findSurfaceView().getHolder().removeCallback(this);
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The delegate opens the camera first; it ignores a second call for the same surface.
		getCaptureSkeletonDelegate().surfaceCreated(holder);
		getCaptureSkeletonDelegate().startScanner(0L);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public ViewfinderView findViewfinderView() {
		return (ViewfinderView) findViewById(R.id.viewfinder_view);
	}

	@Override
	public SurfaceView findSurfaceView() {
		return (SurfaceView) findViewById(R.id.preview_view);
	}

	@Override
	public void onScannerRestarted() {
	}

	@Override
	public void onScannerRead(Result rawResult, Bitmap barcode) {
		getCaptureSkeletonDelegate().getBeepManager().playBeepSound();
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_RESULT", rawResult.getText());
		intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
