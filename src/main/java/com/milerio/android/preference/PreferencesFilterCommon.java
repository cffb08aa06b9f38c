package com.milerio.android.preference;

import com.milerio.android.commons.R;

/**
 * Preferences filter for the common module part.
 */
public class PreferencesFilterCommon extends PreferencesFilter_Base {

	/**
	 * Name of the filter.
	 */
	private static final String FILTER_NAME = "COMMON";

	/**
	 * Name of the VERSION field.
	 */
	private static final String PREF_VERSION = buildFieldName("VERSION");

	/**
	 * Current version of the preferences.
	 */
	private static final int CURRENT_PREF_VERSION = 1;

	// License of the product 
	public static final String PREF_COMMON_LICENSE = buildFieldName("LICENSE");

	// Manual of the product
	public static final String PREF_COMMON_MANUAL = buildFieldName("MANUAL");

	// Version of product 
	public static final String PREF_COMMON_VERSION = buildFieldName("VERSION");

	// Video of product 
	public static final String PREF_COMMON_VIDEOS = buildFieldName("VIDEOS");

	// Welcome entry of product 
	public static final String PREF_COMMON_WELCOME = buildFieldName("WELCOME");

	// Provides the system id of the product 
	public static final String PREF_COMMON_SYSTEMID = buildFieldName("SYSTEMID");

	// Provides the password of the product
	public static final String PREF_COMMON_PASSWORD = buildFieldName("PASSWORD");

	// Provides an entry for a preferences import file selection
	public static final String PREF_COMMON_PREFERENCES_IMPORT = buildFieldName("PREFERENCES_IMPORT");

	// Provides an entry for a preferences export file selection
	public static final String PREF_COMMON_PREFERENCES_EXPORT = buildFieldName("PREFERENCES_EXPORT");

	/**
	 * Builds a new PreferencesFilterCommon
	 */
	protected PreferencesFilterCommon() {
		// The version field passed to the base is "COMMON_VERSION", the same key as
		// PREF_COMMON_VERSION.
		super(FILTER_NAME, PREF_VERSION, CURRENT_PREF_VERSION);
	}

	/**
	 * Prepares a new PreferencesFilterCommon with the fields of the common
	 * preferences resource file.
	 * @param bUsePassword if <code>true</code>, the password field is added.
	 * @return the newly prepared filter.
	 */
	public static PreferencesFilterCommon createDefault(boolean bUsePassword) {
		// Allocate new instance
		PreferencesFilterCommon pObj = new PreferencesFilterCommon();
		// Add definition fields
		try {
			// The password field is added before the resource file's fields are registered.
			if (bUsePassword) {
				pObj.addField(PREF_COMMON_PASSWORD, E_DataType.DT_STRING);
			}
			pObj.registerResourceFile(R.xml.commons_preferences);
		} catch( PreferenceException ex ) {
			// Errors are only logged; the filter is returned anyway, possibly without all of its
			// fields.
			PreferencesFilter_Base.getLogger().error(ex.getMessage());
		}
		return pObj;
	}

	private static String buildFieldName(String sField) {
		// Every field gets the filter prefix; e.g. "LICENSE" becomes "COMMON_LICENSE".
		return "COMMON_" + sField;
	}

}
