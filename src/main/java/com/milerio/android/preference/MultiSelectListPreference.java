package com.milerio.android.preference;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Keeps a set of strings in the preferences as one generated string (a JSON array), for devices
 * without the platform string set.
 */
public class MultiSelectListPreference
{
	/**
	 * @return the set stored under sKey, or null if there is none or it cannot be read.
	 */
	public static Set<String> getStringSetPreference( SharedPreferences prefs, String sKey )
	{
		String sValuesJson = prefs.getString( sKey, null );
		if ( sValuesJson == null )
		{
			return null;
		}
		try
		{
			JSONArray array = new JSONArray( sValuesJson );
			Set<String> set = new LinkedHashSet<String>();
			for ( int i = 0; i < array.length(); i++ )
			{
				set.add( array.getString( i ) );
			}
			return set;
		}
		catch ( JSONException ex )
		{
			PreferencesFilter_Base.getLogger().error( ex.getMessage() );
			return null;
		}
	}

	public static void setStringSetPreference( Editor editor, String sKey, Set<String> set )
	{
		editor.putString( sKey, generateStringSet( set ) );
	}

	/**
	 * @return the set as one string, as getStringSetPreference reads it back.
	 */
	public static String generateStringSet( Set<String> set )
	{
		JSONArray array = new JSONArray();
		if ( set != null )
		{
			for ( String s : set )
			{
				array.put( s );
			}
		}
		return array.toString();
	}
}
