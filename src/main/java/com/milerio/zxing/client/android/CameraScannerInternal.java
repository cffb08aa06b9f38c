/*
 * Describes the built-in scanners under three keys: landscape, portrait, or following the current
 * screen orientation. Each instance loads its label from string resources when it is created.
 * getIntent resolves the key to an orientation and then to an activity class. It prefers the
 * classes stored by setCameraScannerActivities and otherwise uses CaptureActivity or
 * CapturePortraitActivity. Those classes are static, so setting them affects every instance, and
 * the change shows in intents built afterwards.
 */
package com.milerio.zxing.client.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CapturePortraitActivity;
import com.google.zxing.client.android.R;
import com.milerio.zxing.client.android.activity.CameraScannerInternalActivity;

/**
 * Descriptor of internal camera scanner activities.
 */
public class CameraScannerInternal implements CameraScannerActivity {

	/**
	 * These keys are compared with equals in getIntent; a key matching neither $system nor
	 * $portrait is treated as landscape.
	 */
	private static final String KEY_LANDSCAPE = "$landscape";
	private static final String KEY_PORTRAIT = "$portrait";
	private static final String KEY_SYSTEM = "$system";

	/**
	 * A null value here means the library's default capture activity is used for that orientation.
	 */
	private static Class<?> sCameraScannerLandscape;
	private static Class<?> sCameraScannerPortrait;

	private String key;
	private String name;

	/**************************************************************************************/
	/*
	/* Static members
	/*
	/**************************************************************************************/

	/**
	 * Sets the landscape and portrait class types.
	 */
	protected static void setCameraScannerActivities(Class<?> cameraScannerLandscape,
			Class<?> cameraScannerPortrait) {
		sCameraScannerLandscape = cameraScannerLandscape;
		sCameraScannerPortrait = cameraScannerPortrait;
	}

	/**
	 * Creates a landscape camera scanner.
	 */
	public static CameraScannerInternal createLandscape(
			Context ctx, boolean bUnique) {
		// bUnique only changes which label resource is loaded; the key is KEY_LANDSCAPE either
		// way.
		int resKey = bUnique ?
				R.string.zxing_preferences_camera_scanner_internal :
					R.string.zxing_preferences_camera_scanner_internal_landscape;

		return new CameraScannerInternal(
				KEY_LANDSCAPE, ctx, resKey);
	}

	/**
	 * Creates a portrait camera scanner.
	 */
	public static CameraScannerInternal createPortrait(Context ctx) {
		return new CameraScannerInternal(KEY_PORTRAIT, ctx,
				R.string.zxing_preferences_camera_scanner_internal_portrait);
	}

	/**
	 * Creates a camera scanner that selects between landscape and portrait
	 * as function of the current screen orientation.
	 */
	public static CameraScannerInternal createSystem(Context ctx) {
		return new CameraScannerInternal(KEY_SYSTEM, ctx,
				R.string.zxing_preferences_camera_scanner_internal_system);
	}

	/**************************************************************************************/
	/*
	/* Construction
	/*
	/**************************************************************************************/

	private CameraScannerInternal(String key, Context ctx, int idName) {
		this.key = key;
		this.name = ctx.getString(idName);
	}

	/**************************************************************************************/
	/*
	/* CameraScanner
	/*
	/**************************************************************************************/

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Intent getIntent(Context ctx) {
		// For $system, a portrait configuration gives false. Any other orientation value, such as
		// square or undefined, stays landscape.
		boolean bLandscape = true;
		if (key.equals(KEY_SYSTEM)) {
			int orientation = ctx.getResources().getConfiguration().orientation;
			bLandscape = (orientation != Configuration.ORIENTATION_PORTRAIT);

		} else if (key.equals(KEY_PORTRAIT)) {
			bLandscape = false;
		}

		Class<?> clazz;
		if (bLandscape) {
			if (sCameraScannerLandscape != null) {
				clazz = sCameraScannerLandscape;
			} else {
				clazz = CaptureActivity.class;
			}
		} else {
			if (sCameraScannerPortrait != null) {
				clazz = sCameraScannerPortrait;
			} else {
				clazz = CapturePortraitActivity.class;
			}
		}

		return new Intent(ctx, clazz);
	}

	@Override
	public Intent getAdvancedSettings(Context ctx) {
		// All three variants open the same settings activity, whatever their orientation.
		return new Intent(ctx, CameraScannerInternalActivity.class);
	}

	@Override
	public boolean isInternal() {
		return true;
	}

	@Override
	public boolean isAutoScanSupported() {
		return true;
	}
}
