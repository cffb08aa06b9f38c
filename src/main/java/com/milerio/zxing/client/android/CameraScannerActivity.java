package com.milerio.zxing.client.android;

import android.content.Context;
import android.content.Intent;

/**
 * Base interface for camera scanners 
 * implemented as Android activities.
 */
public interface CameraScannerActivity extends CameraScanner {

	/**
	 * Returns an intent to start this scanner.
	 */
	Intent getIntent(Context ctx);
}
