package com.milerio.android.preference;

import android.content.Context;

import com.milerio.android.util.PropertyGroup;

import java.util.Set;

/**
 * Interface implemented by specific preference filters.<br>
 * Preferences filter must provide a name and the names of all preferences 
 * fields they manage, they also provide methods to perform migration of legacy 
 * preferences.
 */
public interface PreferencesFilter {
	
	/**
	 * Return the name of the filter.
	 * @return the name of the filter.
	 */
	String getName();

	/**
	 * Returns a set of fields names consistent with the schema defined by the 
	 * preference filters.
	 * @return a set of fields names.
	 */
	Set<String> getFieldNames();

	/**
	 * Allows the filter to inflate useful preferences from the resources.
	 * @param ctx the Android {@link Context}.
	 */
	void inflatePreferences(Context ctx);
	
	/**
	 * Transfers the values read from an external preferences file to the 
	 * internal preferences.
	 * @param pgFile the {@link PropertyGroup} read from the file.
	 * @param prefsExt the internal preferences receiving the values.
	 * @throws PreferenceException if the preferences could not be stored.
	 */
	void fromFileToInternal(PropertyGroup pgFile, TPreferencesExt prefsExt) throws PreferenceException;

	/**
	 * Transfers the values of the internal preferences to a 
	 * {@link PropertyGroup} to be written to an external preferences file.
	 * @param prefsExt the internal preferences providing the values.
	 * @param pgDest the {@link PropertyGroup} receiving the values.
	 * @throws PreferenceException if the preferences could not be read.
	 */
	void fromInternalToFile(TPreferencesExt prefsExt, PropertyGroup pgDest) throws PreferenceException;

	/**
	 * Checks the given preferences and migrates legacy fields.
	 * @param prefsExt the preferences to check.
	 */
	void checkAndMigrateLegacyFields(TPreferencesExt prefsExt);
}
