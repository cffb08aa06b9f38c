package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility class that simplifies access to Shared Preferences.<br>
 * This class collects the available data types in Android and returns default values if the requested value is
 * absent within Shared Preferences. It also simplifies the data update operation by combining the data assignment
 * step and the commit step (see auto commit).<br>
 * <ul>
 * <li>The class provide two constructors:
 * <ul>
 * <li>One uses the default shared preferences of the given context.</li>
 * <li>The other constructor allows to specify one predefined shared preferences.</li>
 * </ul>
 * </li>
 * </ul>
 *
 */
@SuppressWarnings( { "nls", "unchecked" } )
public class TPreferences extends TPreferencesBase
{
	/**
	 * Creates the extended preferences from the (default) preferences of the given Context.
	 * @param ctx the context of the application package from which default shared preferences will be returned
	 * @param bAutoCommit Set true if all write operations to the preferences are automatically committed
	 */
	public TPreferences( Context ctx, boolean bAutoCommit )
	{
		// The default shared preferences of ctx are picked in the base constructor because no
		// preferences object is passed here.
		super( ctx, bAutoCommit );
	}

	/**
	 * Creates the extended preferences from given preferences.
	 * @param ctx the context of the application package from which default shared preferences will be returned
	 * @param pref the shared preferences that should be associated with this preferences
	 * @param bAutoCommit Set true if all write operations to the preferences are automatically committed
	 */
	public TPreferences( Context ctx, SharedPreferences pref, boolean bAutoCommit )
	{
		super( ctx, pref, bAutoCommit );
	}

	/* ---------- D A T A    T Y P E S ---------- */

	/**
	 * Retrieve a boolean value from the preferences.
	 *
	 * @param sKey The sKey of the preference to retrieve.
	 * @param bDefault Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or bDefault. Throws ClassCastException if there is a preference
	 *         with this name that is not a boolean.
	 */
	public boolean getBoolean( String sKey, boolean bDefault )
	{
		return getPreferences().getBoolean( sKey, bDefault );
	}

	/**
	 * Set a boolean value in the preferences.
	 *
	 * @param sKey The sKey of the preference to modify.
	 * @param bValue The new value for the preference.
	 * @return Returns true for immediate update set. Returns always true for delayed update set.
	 */
	public boolean setBoolean( String sKey, boolean bValue )
	{
		// The editor is shared across calls. With auto commit off, this put joins any earlier
		// pending writes and is stored only by a later commit() or apply().
		Editor editor = getEditor();
		editor.putBoolean( sKey, bValue );
		// With auto commit on, this returns the commit result. Otherwise it is always true, even
		// though nothing has been stored yet.
		return doAutoCommit();
	}

	/**
	 * Retrieve a int value from the preferences.
	 *
	 * @param sKey The sKey of the preference to retrieve.
	 * @param nDefault Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or nDefault. Throws ClassCastException if there is a
	 *         preference with this name that is not a int.
	 */
	public int getInt( String sKey, int nDefault )
	{
		return getPreferences().getInt( sKey, nDefault );
	}

	/**
	 * Set a int value in the preferences.
	 *
	 * @param sKey The sKey of the preference to modify.
	 * @param nValue The new value for the preference.
	 * @return Returns true for immediate update set. Returns always true for delayed update set.
	 */
	public boolean setInt( String sKey, int nValue )
	{
		Editor editor = getEditor();
		editor.putInt( sKey, nValue );
		return doAutoCommit();
	}

	/**
	 * Retrieve a long value from the preferences.
	 *
	 * @param sKey The sKey of the preference to retrieve.
	 * @param nDefault Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or nDefault. Throws ClassCastException if there is a
	 *         preference with this name that is not a long.
	 */
	public long getLong( String sKey, long nDefault )
	{
		return getPreferences().getLong( sKey, nDefault );
	}

	/**
	 * Set a long value in the preferences.
	 *
	 * @param sKey The sKey of the preference to modify.
	 * @param nValue The new value for the preference.
	 * @return Returns true for immediate update set. Returns always true for delayed update set.
	 */
	public boolean setLong( String sKey, long nValue )
	{
		Editor editor = getEditor();
		editor.putLong( sKey, nValue );
		return doAutoCommit();
	}

	/**
	 * Retrieve a float value from the preferences.
	 *
	 * @param sKey The sKey of the preference to retrieve.
	 * @param dDefault Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or dDefault. Throws ClassCastException if there is a preference
	 *         with this name that is not a float.
	 */
	public float getFloat( String sKey, float dDefault )
	{
		return getPreferences().getFloat( sKey, dDefault );
	}

	/**
	 * Set a float value in the preferences.
	 *
	 * @param sKey The sKey of the preference to modify.
	 * @param dValue The new value for the preference.
	 * @return Returns true for immediate update set. Returns always true for delayed update set.
	 */
	public boolean setFloat( String sKey, float dValue )
	{
		Editor editor = getEditor();
		editor.putFloat( sKey, dValue );
		return doAutoCommit();
	}

	/**
	 * Retrieve a String value from the preferences.
	 *
	 * @param sKey The sKey of the preference to retrieve.
	 * @param sDefault Value to return if this preference does not exist.
	 * @return Returns the preference value if it exists, or sDefault. Throws ClassCastException if there is a preference
	 *         with this name that is not a String.
	 */
	public String getString( String sKey, String sDefault )
	{
		return getPreferences().getString( sKey, sDefault );
	}

	/**
	 * Set a String value in the preferences.
	 *
	 * @param sKey The sKey of the preference to modify.
	 * @param oValue The new value for the preference.
	 * @return Returns true for immediate update set. Returns always true for delayed update set.
	 */
	public boolean setString( String sKey, Object oValue )
	{
		Editor editor = getEditor();
		// Any object is stored through its toString(). A null value is passed on as null, not as
		// the text "null", and Android's editor treats a null string as removing the key.
		String sValue = oValue == null ? null : oValue.toString();
		editor.putString( sKey, sValue );
		return doAutoCommit();
	}

	/**
	 * Retrieve a String set from the preferences.
	 *
	 * @param sKey The sKey of the preference to retrieve.
	 * @param setDefault Values to return if this preference does not exist.
	 * @return Returns the value set if it exists, or setDefault.
	 */
	public Set<String> getStringSet( String sKey, Set<String> setDefault )
	{
		// This reads through the same MultiSelectListPreference helper that setStringSet writes
		// with. getStringSetV11 reads the platform string set instead.
		Set<String> res = MultiSelectListPreference.getStringSetPreference( getPreferences(), sKey );
		// A null from the helper is taken as an absent key and replaced by setDefault, which may
		// itself be null.
		if ( res == null )
		{
			res = setDefault;
		}
		return res;
	}

	/**
	 * Set a String set into the preferences.
	 *
	 * @param sKey The sKey of the preference to modify.
	 * @param set The new values for the preference. If null an empty set is stored.
	 * @return Returns true for immediate update set. Returns always true for delayed update set.
	 */
	public boolean setStringSet( String sKey, Set<String> set )
	{
		Editor editor = getEditor();
		if ( set == null )
		{
			// A null set is written as an empty set, so a later read finds a value instead of
			// falling back to the default.
			set = new HashSet<String>();
		}
		MultiSelectListPreference.setStringSetPreference( editor, sKey, set );
		return doAutoCommit();
	}

	/**
	 * Retrieve a String set from the preferences.
	 * <p>
	 * The new interface is available only for devices with API 11 and higher; on older devices setDefault is returned.
	 * </p>
	 *
	 * @param sKey The sKey of the preference to retrieve.
	 * @param setDefault Values to return if this preference does not exist.
	 * @return Returns the value set if it exists, or setDefault. Throws ClassCastException if there is a preference with
	 *         this name that is not a String set.
	 */
	public Set<String> getStringSetV11( String sKey, Set<String> setDefault )
	{
		Set<String> res;

		// Editor string sets exist only from API 11. Below that the stored value is never read and
		// setDefault is returned as is.
		if ( Build.VERSION.SDK_INT >= 11 )
		{
			res = getPreferences().getStringSet( sKey, setDefault );
		}
		else
		{
			res = setDefault;
		}

		return res;
	}

	/**
	 * Set a String set into the preferences.
	 * <p>
	 * The new interface is available only for devices with API 11 and higher; on older devices nothing is written and
	 * false is returned.
	 * </p>
	 *
	 * @param sKey The sKey of the preference to modify.
	 * @param set The new values for the preference. If null an empty set is stored.
	 * @return Returns true for immediate update set. Returns always true for delayed update set.
	 */
	public boolean setStringSetV11( String sKey, Set<String> set )
	{
		// This stays false below API 11. There nothing is written and no commit runs, so edits
		// already pending stay pending.
		boolean bDone = false;

		if ( Build.VERSION.SDK_INT >= 11 )
		{
			Editor editor = getEditor();
			if ( set == null )
			{
				set = new HashSet<String>();
			}
			editor.putStringSet( sKey, set );
			bDone = doAutoCommit();
		}
		return bDone;
	}
}
