package com.milerio.zxing.client.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Class that implements the
 * interface CameraScanner.
 * 
 * Represents external activities
 * launched as intent.
 */
public class CameraScannerIntent implements CameraScannerActivity {
	private static final char SEPARATOR = '@';

	private String packageName;
	private String className;
	private String name;

	/**************************************************************************************/
	/*
	/* Construction
	/*
	/**************************************************************************************/

	/**
	 * Creates this camera scanner descriptor
	 * from a ResolveInfo object.
	 */
	protected CameraScannerIntent(PackageManager pm, ResolveInfo info) {
		this.packageName = info.activityInfo.packageName;
		this.className = info.activityInfo.name;
		this.name = info.loadLabel(pm).toString();
	}

	/**
	 * Creates this activity from its key.
	 */
	protected CameraScannerIntent(String key) {
		int pos = key.indexOf('@');
		this.packageName = key.substring(0, pos);
		this.className = key.substring(pos + 1);
		this.name = "?";
	}

	/**************************************************************************************/
	/*
	/* CameraScanner
	/*
	/**************************************************************************************/

	/**
	 * Returns an intent to launch this scanner as activity.
	 */
	@Override
	public Intent getIntent(Context ctx) {
		ComponentName component = new ComponentName(packageName, className);
		Intent res = new Intent("com.google.zxing.client.android.SCAN");
		res.setComponent(component);
		return res;
	}

	/**
	 * Returns a key to identify this scanner.
	 * 
	 * In this case it is a concatenated name composed
	 * by the package and class names.
	 */
	@Override
	public String getKey() {
		return packageName + '@' + className;
	}

	/**
	 * Returns the label for this scanner.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns null, because this scanner does not 
	 * support the configuration.
	 */
	@Override
	public Intent getAdvancedSettings(Context ctx) {
		return null;
	}

	/**
	 * Returns false, because this is not an internal scanner.
	 */
	@Override
	public boolean isInternal() {
		return false;
	}

	/**
	 * Returns false.
	 */
	@Override
	public boolean isAutoScanSupported() {
		return false;
	}
}
