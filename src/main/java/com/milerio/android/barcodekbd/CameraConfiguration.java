/*
 * Wraps the application preferences behind typed getters and setters for the barcode keyboard's
 * settings and builds the ZXing configuration once, at construction. Construction also makes sure
 * camera scanner activities are registered, so a CameraScannerList exists before the ZXing
 * configuration is created. A shared instance is created lazily by getInstance, while the public
 * constructors allow separate instances over other preferences.
 */
package com.milerio.android.barcodekbd;

import android.content.Context;

import com.milerio.android.TApplication;
import com.milerio.android.barcodekbd.activity.CaptureActivity;
import com.milerio.android.barcodekbd.activity.CapturePortraitActivity;
import com.milerio.android.barcodekbd.preference.PreferencesFilterBarcodeKeyboard;
import com.milerio.android.keyboard.SoftKeyboard;
import com.milerio.android.preference.TPreferencesExt;
import com.milerio.zxing.client.android.CameraScannerList;
import com.milerio.zxing.client.android.ZxingConfiguration;

public class CameraConfiguration implements SoftKeyboard.Configuration {

	private static CameraConfiguration s_instance = null;

	/**
	 * Once the shared instance exists, the ctx of later calls is not used.
	 */
	public static CameraConfiguration getInstance(Context ctx) {
		if (s_instance == null) {
			s_instance = new CameraConfiguration(ctx);
		}
		return s_instance;
	}

	private TPreferencesExt m_preferences;

	private DataModifierList m_dataModifierList;
	private ZxingConfiguration m_configZxing;

	public CameraConfiguration(Context ctx) {
		this(new TPreferencesExt(ctx, true));
	}

	public CameraConfiguration(TPreferencesExt preferences) {
		m_preferences = preferences;

		Context ctx = preferences.getContext();
		CameraScannerList csl = CameraScannerList.create(ctx);
		// Scanners are registered only when the list is empty, so building another instance does
		// not register them again.
		if (csl.isEmpty()) {
			csl.registerCameraScanners(ctx, CaptureActivity.class, CapturePortraitActivity.class);
		}

		// The ZXing configuration gets its own TPreferencesExt, built over the same underlying
		// preferences object as m_preferences.
		m_configZxing = ZxingConfiguration.createWithCameras(new TPreferencesExt(ctx, preferences.getPreferences(), true), false);
	}

	public TPreferencesExt getApplicationPreferences() {
		return m_preferences;
	}

	public boolean isRunCameraScannerOnSearchEnabled() {
		return m_preferences.readBoolean(PreferencesFilterBarcodeKeyboard.PREF_SCANNER_ON_SEARCH, false);
	}

	public boolean setRunCameraScannerOnSearchEnable(boolean value) {
		return m_preferences.writeBoolean(PreferencesFilterBarcodeKeyboard.PREF_SCANNER_ON_SEARCH, value);
	}

	/**
	 * Reads the same key and default as isRunCameraScannerOnSearchEnabled, so both methods always
	 * return the same value; the two setters likewise write one key.
	 */
	public boolean doesScanOnSearchButton() {
		return m_preferences.readBoolean(PreferencesFilterBarcodeKeyboard.PREF_SCANNER_ON_SEARCH, false);
	}

	public boolean setScanOnSearchButton(boolean value) {
		return m_preferences.writeBoolean(PreferencesFilterBarcodeKeyboard.PREF_SCANNER_ON_SEARCH, value);
	}

	public boolean isBarcodeKeyEnabled() {
		return isScanKeyVisible();
	}

	public boolean isScanKeyVisible() {
		return m_preferences.readBoolean(PreferencesFilterBarcodeKeyboard.PREF_BARCODE_ICON, true);
	}

	public DataModifierList getDataModifierList() {
		if (m_dataModifierList == null) {
			m_dataModifierList = new DataModifierList(m_preferences);
		}
		// load() runs on every call, not only at creation, so each caller gets the list as
		// currently stored rather than as first read.
		m_dataModifierList.load();
		return m_dataModifierList;
	}

	public ZxingConfiguration getZxingConfiguration() {
		return m_configZxing;
	}

	@Override
	public boolean isKeyboardBeepEnabled() {
		return m_preferences.readBoolean(PreferencesFilterBarcodeKeyboard.PREF_BEEP, false);
	}

	@Override
	public boolean isKeyboardVibrationEnabled() {
		return m_preferences.readBoolean(PreferencesFilterBarcodeKeyboard.PREF_VIBRATION, false);
	}

	public int getHardwareScannerAutoStopTimeout() {
		return m_preferences.readInt_FromString_DefResource(PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_AUTO_STOP,
				R.integer.barcodekbd_preferences_HARDSCANNER_AUTO_STOP);
	}

	public String getHardwareScannerName() {
		String res = m_preferences.getString(PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_NAME, null);
		// With no stored name, the result depends on the device: "ARBOR GLADIUS" when
		// HardwareScannerGladius5 supports it, otherwise "NONE"; this default is not written back.
		if (res == null) {
			res = (HardwareScannerGladius5.isDeviceSupported()) ? "ARBOR GLADIUS" : "NONE";
		}
		return res;
	}

	public int getHardwareScannerScansDelay() {
		return m_preferences.readInt_FromString_DefResource(PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_SCANS_DELAY,
				R.integer.barcodekbd_preferences_HARDSCANNER_SCANS_DELAY);
	}

	public KeyboardLayout getKeyboardLayout() {
		// SYSTEM is returned when no name is stored, and also when valueOf throws for a name that
		// matches no constant; that failure is caught and logged with the name.
		KeyboardLayout res = KeyboardLayout.SYSTEM;
		String name = null;
		try {
			name = m_preferences.getString(PreferencesFilterBarcodeKeyboard.PREF_KEYBOARD_LAYOUT, null);
			if (name != null) {
				res = KeyboardLayout.valueOf(name);
			}
		} catch (Throwable e) {
			TApplication.error("Error while reading layout " + name);
		}
		return res;
	}
}
