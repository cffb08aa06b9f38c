/*
 * Stand-in for the ZXing Barcode Scanner app's InactivityTimer (not published as a library):
 * finishes the scanning activity after five minutes without a scan while it is in the foreground.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher;
	private boolean resumed;

	public InactivityTimer(final Activity activity) {
		finisher = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
	}

	public void onActivity() {
		handler.removeCallbacks(finisher);
		if (resumed) {
			handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
		}
	}

	public void onResume() {
		resumed = true;
		onActivity();
	}

	public void onPause() {
		resumed = false;
		handler.removeCallbacks(finisher);
	}

	public void shutdown() {
		onPause();
	}
}
