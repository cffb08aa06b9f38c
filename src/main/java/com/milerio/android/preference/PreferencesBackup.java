package com.milerio.android.preference;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

/**
 * Container based preferences backup implementation.
 */
abstract public class PreferencesBackup {

	/**
	 * Creates a keys array for the specified set of keys.
	 * @param keys the set of keys, may be <code>null</code>.
	 * @return an aptly allocated array for the given set of keys.
	 */
	protected String[] createKeysArray(Set<?> keys) {
		// A null set yields an empty array, never null; otherwise the array has exactly one slot
		// per element.
		String[] res = new String[ keys == null ? 0 : keys.size() ];
		if( keys == null )
			return res;
		Iterator<?> it = keys.iterator();
		int j = 0;
		// Elements are stored through toString() in the set's iteration order, so the order is
		// only as stable as the set's.
		while( it.hasNext() )
			res[j++] = it.next().toString();
		return res;
	}
	
	/**
	 * Copies all preferences from the given base to the internal preferences 
	 * container.
	 * @param backup an instance of <code>PreferencesBackup</code>.
	 * @return the number of keys/values copied.
	 */
	public int setPreferences(PreferencesBackup backup) throws PreferenceException {
		// Setup
		String[] keys = backup.getPreferenceKeys();
		// j counts every key visited, including keys whose value is null and so not copied; e.g.
		// three keys with one null value return 3. A null key array returns 0.
		int j = 0;
		// Copy all values to file
		while( keys != null && j < keys.length ) {
			String value = backup.getPreferenceValue(keys[j]);
			// Null values are skipped rather than passed on to setPreferenceValue.
			if( value != null )
				setPreferenceValue(keys[j], value);
			j++;
		}
		// Results
		return j;
	}
	
	/**
	 * Converts a string value to a integer representation.
	 * @param key name of the preference.
	 * @param value string representation value for integer.
	 * @throws PreferenceException if value cannot be parsed as integer.
	 */
	protected int parsePreferenceInt(String key, String value) 
			throws PreferenceException {
		try {
			// A null value also ends in NumberFormatException, so it is reported as
			// PreferenceException too.
			return Integer.parseInt(value);
		} catch( NumberFormatException ex ) {
			throw new PreferenceException(key, value, ex);
		}
	}

	/**
	 * Converts a string value to a long representation.
	 * @param key name of the preference.
	 * @param value string representation value for long.
	 * @throws PreferenceException if value cannot be parsed as long.
	 */
	protected long parsePreferenceLong(String key, String value) 
			throws PreferenceException {
		try {
			return Long.parseLong(value);
		} catch( NumberFormatException ex ) {
			throw new PreferenceException(key, value, ex);
		}
	}

	/**
	 * Converts a string value to a boolean representation.
	 * @param key name of the preference.
	 * @param value string representation value for boolean.
	 * @throws PreferenceException if value cannot be parsed as boolean.
	 */
	protected boolean parsePreferenceBoolean(String key, String value) 
			throws PreferenceException {
		try {
			// Any text other than "true" (ignoring case), null included, yields false.
			return Boolean.parseBoolean(value);
		} catch( NumberFormatException ex ) {
			throw new PreferenceException(key, value, ex);
		}
	}

	// === Interface
	/**
	 * Returns the preference value for a given key.
	 * @param key name of the key.
	 * @return the preference value.
	 * @throws PreferenceException if the preference is undefined or could not be 
	 * read  or written or held in memory.
	 */
	public abstract String getPreferenceValue(String key) throws PreferenceException;
	
	/**
	 * Sets the value for a preference.
	 * @param key name of the key.
	 * @param value value to store.
	 * @throws PreferenceException if the preference is undefined or could not be 
	 * read or written or held in memory.
	 */
	public abstract void setPreferenceValue(String key, String value) 
			throws PreferenceException;
	
	/**
	 * Retrieves a list of known keys for the preferences contained in this 
	 * preference instance.
	 * @return an array of property names.
	 */
	public abstract String[] getPreferenceKeys();

	/**
	 * Checks if the preference key is available or not.
	 * @param sKey name of the preference key to test for availability.
	 * @return <code>true</code> if the preference is declared.
	 */
	public abstract boolean hasPreference(String sKey);
	
	/**
	 * Close file operation.
	 */
	public abstract void close();
	
	// === Standard methods
	@Override
	/**
	 * Describes this preference container in a string.
	 */
	public String toString() {
		// The keys are sorted in place, so the output is alphabetical whatever order the container
		// returns.
		String[] asKeys = getPreferenceKeys();
		// Base information
		StringBuilder sb = new StringBuilder("BASE -- {\n");
		// Setup
		Arrays.sort(asKeys);
		// Run through keys and build name/value pairs
		for( String sKey : asKeys ) {
			StringBuilder sbValuePair = new StringBuilder("  ");
			try {
				// The key and " = '" are appended before the value is fetched, so a failing key
				// prints as "  KEY = '<error>".
				sbValuePair.append(sKey).append(" = '").append(
						getPreferenceValue(sKey)).append("';");
			} catch( PreferenceException e ) {
				sbValuePair.append("<error>");
			}
			sbValuePair.append("\n");
			// Store pair
			sb.append(sbValuePair);
		}
		// Ending
		sb.append("} -- BASE\n");
		// Result
		return sb.toString();
	}	
}
