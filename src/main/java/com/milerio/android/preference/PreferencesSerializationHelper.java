package com.milerio.android.preference;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.milerio.android.util.TTypeConverter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * All writes go to one lazily created editor and reach SharedPreferences only when it is
 * committed, by close() or by the version commit in setPreferences. Reads never see queued edits.
 */
public class PreferencesSerializationHelper 
extends PreferencesBackup {

	/**
	 * Stored in the same preferences as the data, so it appears among getPreferenceKeys.
	 */
	public static final String KEY_LAST_IMPORT = "$LAST_IMPORT";
	
	private static final String SET_SEPARATOR = ";";
	
	private SharedPreferences m_sharedPreferences;
	private Editor m_editor;	
	
	
	public PreferencesSerializationHelper() {
		m_sharedPreferences = null;
		m_editor = null;
	}
	
	public PreferencesSerializationHelper(SharedPreferences prefs) {
		setSharedPreferences(prefs);
	}

	public PreferencesSerializationHelper setSharedPreferences(SharedPreferences sharedPreferences) {
		this.m_sharedPreferences = sharedPreferences;
		// Dropping the editor discards any edits queued on it without committing them.
		m_editor = null;
		return this;
	}
	
	protected Editor getSharedPreferencesEditor() {
		if (m_editor == null) {
			m_editor = m_sharedPreferences.edit();
		}
		return m_editor;
	}
	
	/**
	 * Sets the shared preferences of the package preferences helper.
	 * 
	 * @param prefsBackup The preferences that have to be imported.
	 * @param version The version information for the current preferences.
	 * @return Returns 
	 * 		<ul>
	 * 		<li>0 if successful </li>
	 * 		<li>'1' if a warning occurred, i. e. keys are not known in the new
	 * 				version</li>
	 * 		<li>'-1' if the version key has to be skipped (version not newer than
	 * 				the current software version)</li>
	 * 		</ul>
	 * @throws PreferenceException
	 */
	public int setPreferences(PreferencesBackup prefsBackup, long version) throws PreferenceException {
		// The last import version defaults to 0, so versions of 0 or less are never imported.
		// Example: last 5, version 5 returns -1; version 6 records 6 and imports.
		int nResult;
		// compare version with last import version
		long lastVersion = m_sharedPreferences.getLong(KEY_LAST_IMPORT, 0);

		// import preferences only if version is newer than the last version
		if (lastVersion >= version) {
			// profile not imported because it is not newer than the last version
			nResult = -1;
		} else {
			// save new version number
			Editor editor = getSharedPreferencesEditor();
			editor.putLong(KEY_LAST_IMPORT, version);
			// This commit also flushes any edits already queued on the shared editor. The version
			// is recorded before the import runs, so a failed import is not retried with the same
			// version.
			editor.commit();
			
			// write new preferences
			nResult = setPreferences(prefsBackup);
		}
		return nResult;
	}

	@Override 
	public String getPreferenceValue(String key) throws PreferenceException {
		return m_sharedPreferences.getString(key, null);
	}

	@Override
	public void setPreferenceValue(String key, String value) throws PreferenceException {
		Editor editor = getSharedPreferencesEditor();
		editor.putString(key, value);
	}
	
	
	/** Sets the preference to the internal preferences.
	 * 
	 * @param key The preference key that should be used.
	 * @param value The value that has to be set.
	 * @throws PreferenceException If a invalid key was found.
	 */
	public void setPreferenceString(String key, String value) throws PreferenceException {
		Editor editor = getSharedPreferencesEditor();
		editor.putString(key, value);
	}
	
	/** 
	 * Retrieves the preference value stored under the parameter key as string.
	 * 
	 * @param key The preference key of the value which has to be retrieved.
	 * @return Returns the value or {@code null} if not available.
	 */
	public String  getPreferenceString(String key) {
		return m_sharedPreferences.getString(key, null);
	}
	
	/** Sets the preference to the internal preferences.
	 *
	 * @param key The preference key that should be used.
	 * @param value The value that has to be set.
	 * @return The boolean value that has been set.
	 * @throws PreferenceException If a invalid key was found.
	 */
	public boolean setPreferenceBoolean(String key, String value) throws PreferenceException {
		// Parsing happens before the editor is touched, so a rejected value queues nothing.
		boolean bValue = parsePreferenceBoolean(key, value);
		Editor editor = getSharedPreferencesEditor();
		editor.putBoolean(key, bValue);

		return bValue;
	}
	
	/** 
	 * Retrieves the boolean preference value stored under the parameter key as string.
	 * 
	 * @param key The preference key of the value which has to be retrieved.
	 * @return Returns the value or {@code null} if not available.
	 */
	public String  getPreferenceBoolean(String key) throws PreferenceException {
		String sValue;
		// getBoolean returns 'false' even when the boolean preference has never been set
		if (m_sharedPreferences.contains(key) == false) {
			sValue = null;
		} else {
			sValue = String.valueOf(m_sharedPreferences.getBoolean(key, false));
		}
		return sValue;
	}

	/** Sets the preference to the internal preferences.
	 * 
	 * @param key The preference key that should be used.
	 * @param value The value that has to be set.
	 * @throws PreferenceException If a invalid key was found.
	 */
	public void setPreferenceInt(String key, String value) throws PreferenceException {
		// Stored as a string with no numeric check. The matching getter uses getString, which
		// throws ClassCastException if the key holds a real int.
		Editor editor = getSharedPreferencesEditor();
		editor.putString(key, value);
	}
	
	/** 
	 * Retrieves the preference value stored under the parameter key as string.
	 * 
	 * @param key The preference key of the value which has to be retrieved.
	 * @return Returns the value or {@code null} if not available.
	 */
	public String  getPreferenceInt(String key) {
		return m_sharedPreferences.getString(key, null);
	}

	/** Sets the preference to the internal preferences.
	 * 
	 * @param key The preference key that should be used.
	 * @param value The value that has to be set.
	 * @throws PreferenceException If a invalid key was found.
	 */
	public void setPreferenceLong(String key, String value) throws PreferenceException {
		Editor editor = getSharedPreferencesEditor();
		editor.putString(key, value);
	}
	
	/** 
	 * Retrieves the preference value stored under the parameter key as string.
	 * 
	 * @param key The preference key of the value which has to be retrieved.
	 * @return Returns the value or {@code null} if not available.
	 */
	public String getPreferenceLong(String key) {
		return m_sharedPreferences.getString(key, null);
	}
	
	/** Sets the preference to the internal preferences.
	 * 
	 * @param key The preference key that should be used.
	 * @param value The value that has to be set.
	 * @throws PreferenceException If a invalid key was found.
	 */
	public void setPreferenceFloat(String key, String value) throws PreferenceException {
		Editor editor = getSharedPreferencesEditor();
		editor.putString(key, value);
	}
	
	/** 
	 * Retrieves the preference value stored under the parameter key as string.
	 * 
	 * @param key The preference key of the value which has to be retrieved.
	 * @return Returns the value or {@code null} if not available.
	 */
	public String  getPreferenceFloat(String key) {
		return m_sharedPreferences.getString(key, null);
	}

	/** 
	 * Retrieves the preference value stored under the parameter key as 
	 * readable string for a set of strings.
	 * 
	 * @param key The preference key of the value which has to be retrieved.
	 * @return Returns the value or an empty string {@code ""}.
	 */
	public String getPreferenceStringSet(String key) {
		// A missing set reads as ""; otherwise the values are serialized with the ";" separator.
		Set<String> setValues = MultiSelectListPreference.getStringSetPreference(m_sharedPreferences, key);
		return setValues == null ? "" : TTypeConverter.serializeStringSet(setValues, SET_SEPARATOR);
	}

	/** 
	 * Retrieves the preference value stored under the parameter key as 
	 * readable string for a set of strings and handles Android API 11 and higher.
	 * 
	 * @param key The preference key of the value which has to be retrieved.
	 * @return Returns the value or an empty string {@code ""}.
	 */
	@SuppressLint("NewApi")
	public String getPreferenceStringSetV11(String key) {
		Set<String> setValues;
		
		// getStringSet exists only from API 11, so older platforms report an empty set.
		if(Build.VERSION.SDK_INT >= 11) {
			setValues = m_sharedPreferences.getStringSet(key, new HashSet<String>());
		}
		else {
			setValues = new HashSet<String>();
		}
		
		return TTypeConverter.serializeStringSet(setValues, SET_SEPARATOR);
	}

	/** Sets the preference to the internal preferences.
	 *
	 * @param key The preference key that should be used.
	 * @param value The value that has to be set.
	 * @throws PreferenceException If the key or value is invalid.
	 */
	public void setPreferenceStringSet(String key, String value) throws PreferenceException {
		Set<String> setValues = TTypeConverter.parseStringSet(value, SET_SEPARATOR, null);
		String sValuesJson = MultiSelectListPreference.generateStringSet(setValues);
		Editor editor = getSharedPreferencesEditor();
		editor.putString(key, sValuesJson);
	}
	
	/** Sets the preference to the internal preferences and handles Android API 11 and higher.
	 *
	 * @param key The preference key that should be used.
	 * @param value The value that has to be set.
	 * @throws PreferenceException If the key or value is invalid.
	 */
	@SuppressLint("NewApi")
	public void setPreferenceStringSetV11(String key, String value) throws PreferenceException {
		Set<String> setValues = TTypeConverter.parseStringSet(value, SET_SEPARATOR, null);

		// Below API 11 the value is parsed but nothing is written.
		if(Build.VERSION.SDK_INT >= 11) {
			Editor editor = getSharedPreferencesEditor();
			editor.putStringSet(key, setValues);
		}
	}

	/** Sets the preference to the internal preferences.
	 * 
	 * @param key The preference key that should be used.
	 * @param value The value that has to be set.
	 * @throws PreferenceException If a invalid key was found.
	 */
	public void setPreferenceTime(String key, String value) throws PreferenceException {
		Editor editor = getSharedPreferencesEditor();
		editor.putString(key, value);
	}	

	/** 
	 * Retrieves the preference value stored under the parameter key as string.
	 * 
	 * @param key The preference key of the value which has to be retrieved.
	 * @return Returns the value or {@code null} if not available.
	 */
	public String getPreferenceTime(String key) {
		return m_sharedPreferences.getString(key, null);
	}
	
	@Override
	public boolean hasPreference(String key) {
		return m_sharedPreferences.contains(key);
	}

	@Override 
	public String[] getPreferenceKeys() {
		// Built from committed values only; edits still queued on the editor are not listed.
		return super.createKeysArray(m_sharedPreferences.getAll().keySet());
	}
	
	@Override 
	public void close() {
		if (m_editor != null) {
			// Clearing the editor makes a second close a no-op, and later writes start a new
			// editor.
			m_editor.commit();
			m_editor = null;
		}
	}
	
	/**
	 * Generates a string which contains all preferences of the Android preferences system. 
	 * 
	 * @return the preferences string.
	 */
	public String toStringAll() {		
		Map<String, ?> map = m_sharedPreferences.getAll();
		
		String[] asKeys = map.keySet().toArray(new String[0]);
		// Sorted so the dump has a stable key order.
		Arrays.sort(asKeys);
		
		StringBuilder sb = new StringBuilder();
		sb.append("PreferencesSerializationHelper ALL -- {\n");
		
		for(String sKey : asKeys) {
			sb.append(String.format("  %1$s = '%2$s';\n", sKey, map.get(sKey)));
		}
		
		sb.append("} -- PreferencesSerializationHelper ALL\n");
		
		return sb.toString();
	}
}
