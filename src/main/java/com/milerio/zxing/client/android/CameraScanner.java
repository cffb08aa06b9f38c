package com.milerio.zxing.client.android;

import android.content.Context;
import android.content.Intent;

/**
 * Interface for descriptor objects
 * of available Camera Scanners
 */
public interface CameraScanner {

	/**
	 * Returns a unique key for identify this
	 * camera scanner.
	 */
	String getKey();

	/**
	 * Returns the label of this camera scanner.
	 */
	String getName();

	/**
	 * Returns an intent for start the advanced
	 * settings (or null if not configurable).
	 */
	Intent getAdvancedSettings(Context ctx);

	/**
	 * Returns whether this is an internal camera
	 * scanner, or an external activity.
	 */
	boolean isInternal();

	/**
	 * Returns true if this camera scanner supports
	 * the auto-scan mode feature, false otherwise.
	 */
	boolean isAutoScanSupported();
}
