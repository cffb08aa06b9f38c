package com.milerio.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerio.android.preference.TPreferencesExt;

/**
 * Typed access to the default shared preferences of the application. Numbers are kept as strings
 * and booleans as booleans, as the preference filters store them; the work is done by
 * {@link TPreferencesExt}.
 */
public class ApplicationPreferences {

	private final TPreferencesExt preferences;

	public ApplicationPreferences(Context ctx) {
		this.preferences = new TPreferencesExt(ctx, true);
	}

	public Context getContext() {
		return preferences.getContext();
	}

	public SharedPreferences getSharedPreferences() {
		return preferences.getPreferences();
	}

	public boolean getBooleanPreference(String key, boolean defaultValue) {
		return preferences.readBoolean(key, defaultValue);
	}

	public boolean setBooleanPreference(String key, boolean value) {
		return preferences.writeBoolean(key, value);
	}

	/**
	 * @param value
	 *            the default value, or the id of an integer resource holding it if isResId
	 */
	public int getIntPreference(String key, int value, boolean isResId) {
		return isResId ? preferences.readInt_FromString_DefResource(key, value) : preferences.readInt_FromString(key, value);
	}

	public boolean setIntPreference(String key, int value) {
		return preferences.writeInt_ToString(key, value);
	}

	/**
	 * @param value
	 *            the default value, or the id of an integer resource holding it if isResId
	 */
	public long getLongPreference(String key, int value, boolean isResId) {
		return isResId ? preferences.readLong_FromString_DefResource(key, value) : preferences.readLong_FromString(key, (long) value);
	}

	public boolean setLongPreference(String key, long value) {
		return preferences.writeLong_ToString(key, value);
	}

	public String getStringPreference(String key, int resId) {
		return preferences.readString_DefResource(key, resId);
	}

	public String getStringPreference(String key, String defaultValue) {
		return preferences.readString(key, defaultValue);
	}

	public boolean setStringPreference(String key, String value) {
		return preferences.writeString(key, value);
	}
}
