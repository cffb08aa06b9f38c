package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerio.android.util.TResourcesExt;
import com.milerio.android.util.TTypeConverter;

import java.util.Set;

/**
 * Utility class that simplifies access to preferences. It extends {@link TPreferences} with read / write operations
 * for several data types, optionally stored as strings, and with readers retrieving the default value from a
 * resource.
 *
 */
@SuppressWarnings( { "nls" } )
public class TPreferencesExt extends TPreferences
{
	/** Manager for accessing resources */
	private TResourcesExt m_res;

	/**
	 * Creates the extended preferences from the (default) preferences of the given Context.
	 * @param ctx the context of the application package from which default shared preferences will be returned
	 * @param bAutoCommit Set true if all write operations to the preferences are automatically committed
	 */
	public TPreferencesExt( Context ctx, boolean bAutoCommit )
	{
		super( ctx, bAutoCommit );
		// Resource access is needed only by the _DefResource readers.
		this.m_res = new TResourcesExt( ctx );
	}

	/**
	 * Creates the extended preferences from given preferences.
	 * @param ctx the context of the application package from which default shared preferences will be returned
	 * @param pref the shared preferences that should be associated with this preferences
	 * @param bAutoCommit Set true if all write operations to the preferences are automatically committed
	 */
	public TPreferencesExt( Context ctx, SharedPreferences pref, boolean bAutoCommit )
	{
		super( ctx, pref, bAutoCommit );
		this.m_res = new TResourcesExt( ctx );
	}

	/* ---------- D A T A    T Y P E S ---------- */

	/**
	 * Reads a Boolean.
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param bDefault the default value of the data
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Boolean readBoolean( String sKey, Boolean bDefault )
	{
		Boolean bResult;
		SharedPreferences pref = getPreferences();
		// contains() is checked first so that an absent key yields bDefault, which may be null.
		// getBoolean on its own cannot signal absence.
		if ( pref.contains( sKey ) )
		{
			// The false fallback is never used here because the key is known to exist.
			bResult = pref.getBoolean( sKey, false );
		}
		else
		{
			bResult = bDefault;
		}
		return bResult;
	}

	/**
	 * Reads a Boolean retrieving the default object value from a resource.
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param nResDefault the resource id for the default object value
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Boolean readBoolean_DefResource( String sKey, int nResDefault )
	{
		Boolean bResult;
		// Passing null marks absence, so the resource default is looked up only when the key is
		// missing.
		bResult = readBoolean( sKey, null );
		if ( bResult == null )
		{
			bResult = m_res.getBoolean( nResDefault );
		}
		return bResult;
	}

	/**
	 * Writes a Boolean.
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param oValue the object which will be converted and written to the preferences
	 * @return true if the data was correctly written in the preferences else false
	 */
	public boolean writeBoolean( String sKey, Object oValue )
	{
		// The value is stored as a real boolean. Read it back with readBoolean, because getString
		// on this key throws ClassCastException.
		boolean bValue = TTypeConverter.parseBoolean( oValue, Boolean.FALSE ).booleanValue();
		return setBoolean( sKey, bValue );
	}

	/**
	 * Reads a Boolean converting the data stored in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param bDefault the default value of the data
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Boolean readBoolean_FromString( String sKey, Boolean bDefault )
	{
		// The value is expected to be stored as a string. A key written by writeBoolean holds a
		// boolean, and getString throws on it.
		return TTypeConverter.parseBoolean( getString( sKey, null ), bDefault );
	}

	/**
	 * Reads a Boolean converting the data stored in the preferences retrieving the default object value from a
	 * resource.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param nResDefault the resource id for the default object value
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Boolean readBoolean_FromString_DefResource( String sKey, int nResDefault )
	{
		Boolean bResult;
		// With null as the fallback, the resource default is used whenever the converter yields
		// null, which includes an absent key, since getString then returns null.
		bResult = TTypeConverter.parseBoolean( getString( sKey, null ), null );
		if ( bResult == null )
		{
			bResult = m_res.getBoolean( nResDefault );
		}
		return bResult;
	}

	/**
	 * Writes a Boolean converting the data to a string and stores it in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param oValue the object which will be converted and written to the preferences
	 * @return true if the data was correctly written in the preferences else false
	 */
	public boolean writeBoolean_ToString( String sKey, Object oValue )
	{
		boolean bValue = TTypeConverter.parseBoolean( oValue, Boolean.FALSE ).booleanValue();
		// The parsed boolean is boxed and stored through toString(), so the stored text is always
		// "true" or "false".
		return setString( sKey, bValue );
	}

	/**
	 * Reads a Integer converting the data stored in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param iDefault the default value of the data
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Integer readInt_FromString( String sKey, Integer iDefault )
	{
		// An absent key reaches the converter as null together with iDefault.
		return TTypeConverter.parseInt( getString( sKey, null ), iDefault );
	}

	/**
	 * Reads a Integer converting the data stored in the preferences retrieving the default object value from a
	 * resource.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param nResDefault the resource id for the default object value
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Integer readInt_FromString_DefResource( String sKey, int nResDefault )
	{
		Integer iResult;
		// A null result, which includes an absent key, falls through to the resource default.
		iResult = TTypeConverter.parseInt( getString( sKey, null ), null );
		if ( iResult == null )
		{
			iResult = m_res.getInteger( nResDefault );
		}
		return iResult;
	}

	/**
	 * Writes a Integer converting the data to a string and stores it in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param oValue the object which will be converted and written to the preferences
	 * @return true if the data was correctly written in the preferences else false
	 */
	public boolean writeInt_ToString( String sKey, Object oValue )
	{
		// The parsed int is boxed and stored through toString(). A result of 42 is stored as "42".
		int nValue = TTypeConverter.parseInt( oValue, Integer.valueOf( 0 ) ).intValue();
		return setString( sKey, nValue );
	}

	/**
	 * Reads a Long converting the data stored in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param lDefault the default value of the data
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Long readLong_FromString( String sKey, Long lDefault )
	{
		return TTypeConverter.parseLong( getString( sKey, null ), lDefault );
	}

	/**
	 * Reads a Long converting the data stored in the preferences retrieving the default object value from a resource.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param nResDefault the resource id for the default object value
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Long readLong_FromString_DefResource( String sKey, int nResDefault )
	{
		Long lResult;
		// A null result, which includes an absent key, falls through to the resource default.
		lResult = TTypeConverter.parseLong( getString( sKey, null ), null );
		if ( lResult == null )
		{
			lResult = m_res.getLong( nResDefault );
		}
		return lResult;
	}

	/**
	 * Writes a Long converting the data to a string and stores it in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param oValue the object which will be converted and written to the preferences
	 * @return true if the data was correctly written in the preferences else false
	 */
	public boolean writeLong_ToString( String sKey, Object oValue )
	{
		// The parsed long is boxed and stored through toString(). A result of 42 is stored as
		// "42".
		long nValue = TTypeConverter.parseLong( oValue, Long.valueOf( 0 ) ).longValue();
		return setString( sKey, nValue );
	}

	/**
	 * Reads a Float converting the data stored in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param fDefault the default value of the data
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Float readFloat_FromString( String sKey, Float fDefault )
	{
		return TTypeConverter.parseFloat( getString( sKey, null ), fDefault );
	}

	/**
	 * Reads a Float converting the data stored in the preferences retrieving the default object value from a resource.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param nResDefault the resource id for the default object value
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Float readFloat_FromString_DefResource( String sKey, int nResDefault )
	{
		Float fResult;
		// A null result, which includes an absent key, falls through to the resource default.
		fResult = TTypeConverter.parseFloat( getString( sKey, null ), null );
		if ( fResult == null )
		{
			fResult = m_res.getFloat( nResDefault );
		}
		return fResult;
	}

	/**
	 * Writes a Float converting the data to a string and stores it in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param oValue the object which will be converted and written to the preferences
	 * @return true if the data was correctly written in the preferences else false
	 */
	public boolean writeFloat_ToString( String sKey, Object oValue )
	{
		// The parsed float is stored through Float.toString(). 1.5f becomes "1.5" and 2f becomes
		// "2.0".
		float fValue = TTypeConverter.parseFloat( oValue, Float.valueOf( 0 ) ).floatValue();
		return setString( sKey, fValue );
	}

	/**
	 * Reads a String.
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param sDefault the default value of the data
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public String readString( String sKey, String sDefault )
	{
		return getString( sKey, sDefault );
	}

	/**
	 * Reads a String retrieving the default object value from a resource.
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param nResDefault the resource id for the default object value
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public String readString_DefResource( String sKey, int nResDefault )
	{
		String sResult;
		// Only null counts as absent. A stored empty string is returned as is and does not fall
		// back to the resource.
		sResult = readString( sKey, null );
		if ( sResult == null )
		{
			sResult = m_res.getString( nResDefault );
		}
		return sResult;
	}

	/**
	 * Writes a String.
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param oValue the object which will be converted and written to the preferences
	 * @return true if the data was correctly written in the preferences else false
	 */
	public boolean writeString( String sKey, Object oValue )
	{
		return setString( sKey, oValue );
	}

	/**
	 * Reads a String array converting the data stored in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param asDefault the default value of the data
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public String[] readStringArray_FromString( String sKey, String[] asDefault )
	{
		// Entries are separated by ';' in the stored text, the same separator that
		// writeStringArray_ToString uses.
		return TTypeConverter.parseStringArray( getString( sKey, null ), ";", asDefault );
	}

	/**
	 * Reads a String array converting the data stored in the preferences retrieving the default object value from a
	 * resource.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param nResDefault the resource id for the default object value
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public String[] readStringArray_FromString_DefResource( String sKey, int nResDefault )
	{
		String[] asResult;
		// A null result, which includes an absent key, falls through to the resource array.
		asResult = TTypeConverter.parseStringArray( getString( sKey, null ), ";", null );
		if ( asResult == null )
		{
			asResult = m_res.getStringArray( nResDefault );
		}
		return asResult;
	}

	/**
	 * Writes a String array converting the data to a string and stores it in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param oValue the object which will be converted and written to the preferences
	 * @return true if the data was correctly written in the preferences else false
	 */
	public boolean writeStringArray_ToString( String sKey, Object oValue )
	{
		// The value is first parsed with ';' and then serialized with ';', so the stored text has
		// the form that readStringArray_FromString reads back.
		return setString( sKey, TTypeConverter.serializeStringArray(
				TTypeConverter.parseStringArray( oValue, ";", null ),
				";" ) );
	}

	/**
	 * Reads a String set.
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param setDefault the default value of the data
	 * @return the default values if the data are not exits in the preferences else converted object value
	 */
	public Set<String> readStringSet( String sKey, Set<String> setDefault )
	{
		return getStringSet( sKey, setDefault );
	}

	/**
	 * Reads a String set retrieving the default object value from a resource.
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param nResDefault the resource id for the default object values
	 * @return the default values if the data are not exits in the preferences else converted object values
	 */
	public Set<String> readStringSet_DefResource( String sKey, int nResDefault )
	{
		Set<String> asResult;
		// Absence shows as null from getStringSet, and only then is the resource consulted.
		asResult = readStringSet( sKey, null );
		if ( asResult == null )
		{
			asResult = m_res.getStringSet( nResDefault );
		}
		return asResult;
	}

	/**
	 * Reads a String set.
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param setDefault the default value of the data
	 * @return the default values if the data are not exits in the preferences else converted object values
	 */
	public Set<String> readStringSetV11( String sKey, Set<String> setDefault )
	{
		return getStringSetV11( sKey, setDefault );
	}

	/**
	 * Reads a String set retrieving the default object value from a resource.
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param nResDefault the resource id for the default object values
	 * @return the default values if the data are not exits in the preferences else converted object values
	 */
	public Set<String> readStringSetV11_DefResource( String sKey, int nResDefault )
	{
		Set<String> asResult;
		// Below API 11 getStringSetV11 always returns the null passed in, so there the resource
		// set is always used.
		asResult = readStringSetV11( sKey, null );
		if ( asResult == null )
		{
			asResult = m_res.getStringSet( nResDefault );
		}
		return asResult;
	}

	/**
	 * Reads a String set converting the data stored in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param setDefault the default value of the data
	 * @return the default values if the data are not exits in the preferences else converted object values
	 */
	public Set<String> readStringSet_FromString( String sKey, Set<String> setDefault )
	{
		// The stored text is split on ';', the same separator that writeStringSet_ToString uses.
		return TTypeConverter.parseStringSet( getString( sKey, null ), ";", setDefault );
	}

	/**
	 * Reads a String set converting the data stored in the preferences retrieving the default object value from a
	 * resource.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param nResDefault the resource id for the default object values
	 * @return the default values if the data are not exits in the preferences else converted object values
	 */
	public Set<String> readStringSet_FromString_DefResource( String sKey, int nResDefault )
	{
		Set<String> setResult;
		// A null result, which includes an absent key, falls through to the resource set.
		setResult = TTypeConverter.parseStringSet( getString( sKey, null ), ";", null );
		if ( setResult == null )
		{
			setResult = m_res.getStringSet( nResDefault );
		}
		return setResult;
	}

	/**
	 * Writes a String set converting the data to a string and stores it in the preferences.
	 * <p>
	 * The data could be: String.
	 * </p>
	 *
	 * @param sKey the sKey of the data in the preferences
	 * @param oValue the preference values which will be converted and written to the preferences
	 * @return true if the data was correctly written in the preferences else false
	 */
	public boolean writeStringSet_ToString( String sKey, Object oValue )
	{
		// The value is parsed and serialized with ';', matching what readStringSet_FromString
		// splits on.
		return setString( sKey, TTypeConverter.serializeStringSet(
				TTypeConverter.parseStringSet( oValue, ";", null ),
				";" ) );
	}
}
