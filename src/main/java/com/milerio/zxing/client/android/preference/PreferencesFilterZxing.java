/*
 * Declares the typed preference fields that make up the "ZXING" preference group and ties that
 * group to the shared ZxingConfiguration. Every key is built as "ZXING_" plus a suffix, so the
 * version key becomes "ZXING_VERSION". createDefault builds the filter, registers the fields with
 * their data types, and can also register the camera scanner preference screen. When the base
 * class finishes copying preferences from file into internal storage, the configuration singleton
 * is told to reload its Zxing preferences.
 */
package com.milerio.zxing.client.android.preference;

import android.content.Context;

import com.google.zxing.client.android.R;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesFilter_Base;
import com.milerio.zxing.client.android.ZxingConfiguration;

public class PreferencesFilterZxing extends PreferencesFilter_Base
{
    /**
     * Prefix for every key. It is a compile-time constant, so the buildFieldName calls in the
     * static initialisers below can already use it.
     */
    private static final String     FILTER_NAME     = "ZXING";

    /**
     * Schema version passed to the base class together with the PREF_VERSION key.
     */
    private static final int    CURRENT_PREF_VERSION = 2;
    private static final String PREF_VERSION = buildFieldName( "VERSION" );
    
    public static final String     PREF_BARCODE_1D_LIST    = buildFieldName( "BARCODE_1D_LIST" );
    public static final String     PREF_BARCODE_2D_LIST    = buildFieldName( "BARCODE_2D_LIST" );
    public static final String     PREF_BARCODE_FORMAT     = buildFieldName( "BARCODE_FORMAT" );
    public static final String     PREF_CAMERA_SCANNER     = buildFieldName( "CAMERA_SCANNER" );
    public static final String     PREF_CAMERA_SCANNER_ADVANCED     = buildFieldName( "CAMERA_SCANNER_ADVANCED" );
    
    public static final String     PREF_BATCH_ENABLED      = buildFieldName( "BATCH_ENABLED" );
    public static final String     PREF_BATCH_PAUSE        = buildFieldName( "BATCH_PAUSE" );
    
    public static final String     PREF_HISTORY_SIZE       = buildFieldName( "HISTORY_SIZE" );
    
    public static final String     PREF_AUTO_FOCUS_ENABLED   = buildFieldName( "AUTO_FOCUS_ENABLED" );
    public static final String     PREF_AUTO_FOCUS_COMPATIBILITY_MODE  = buildFieldName( "AUTO_FOCUS_COMPATIBILITY_MODE" );
    public static final String     PREF_AUTO_FOCUS_DELAY   = buildFieldName( "AUTO_FOCUS_DELAY" );
    
    public static final String     PREF_FLASH_ENABLED      = buildFieldName( "FLASH_ENABLED" );
    
    public static final String     PREF_DEFAULT_CHARSET    = buildFieldName( "DEFAULT_CHARSET" );
    
    public static final String     PREF_SILENT_SCAN        = buildFieldName( "SILENT_SCAN" );

    /**
     * Configuration singleton that is refreshed after preferences are loaded from file.
     */
    private ZxingConfiguration m_config;
    
    protected PreferencesFilterZxing(Context ctx)
    {
        // Names the filter and gives it the key and value of its stored schema version.
        super(FILTER_NAME, PREF_VERSION, CURRENT_PREF_VERSION);

        m_config = ZxingConfiguration.getInstance( ctx );
    }

    public static PreferencesFilterZxing createDefault(Context ctx)
    {
        // Delegates with the advanced preferences resource enabled.
        return createDefault( ctx, true );
    }

    /**
     * Create a new default preferences filter
     * 
     * @return A default preferences filter
     */
    public static PreferencesFilterZxing createDefault(Context ctx, boolean bInitAndvancedPrefs)
    {
        PreferencesFilterZxing pObj = new PreferencesFilterZxing( ctx );

        // If any addField or registerResourceFile call throws, the error is only logged. The
        // caller still gets the filter, with the fields registered before the failure.
        try
        {
             pObj.addField(PREF_BARCODE_1D_LIST, E_DataType.DT_STRINGSET_API_V11);
            pObj.addField(PREF_BARCODE_2D_LIST, E_DataType.DT_STRINGSET_API_V11);
            pObj.addField( PREF_CAMERA_SCANNER,  E_DataType.DT_STRING );
            pObj.addField( PREF_BATCH_ENABLED, E_DataType.DT_BOOLEAN );
            pObj.addField( PREF_BATCH_PAUSE,   E_DataType.DT_LONG );
            pObj.addField( PREF_FLASH_ENABLED, E_DataType.DT_BOOLEAN );
            pObj.addField( PREF_DEFAULT_CHARSET,   E_DataType.DT_STRING );
            pObj.addField( PREF_HISTORY_SIZE, E_DataType.DT_INT );
            pObj.addField( PREF_AUTO_FOCUS_ENABLED, E_DataType.DT_BOOLEAN );
            pObj.addField( PREF_AUTO_FOCUS_DELAY, E_DataType.DT_LONG );
            pObj.addField( PREF_SILENT_SCAN, E_DataType.DT_BOOLEAN );

            // Only when requested are the preferences declared in the camera scanner XML resource
            // registered as well.
            if (bInitAndvancedPrefs)
                pObj.registerResourceFile( R.xml.camera_scanner_internal_activity );
        }
        catch (PreferenceException ex)
        {
            getLogger().error( ex.getMessage() );
        }
        
        return pObj;
    }

    @Override
    public void onFinished_fromFileToInternal()
    {
        // Pushes the newly loaded values into the shared configuration so the scanner uses them.
        m_config.updateZxingPreferences();
    }

    private static String buildFieldName(String sField)
    {
        // For example, "BATCH_PAUSE" becomes "ZXING_BATCH_PAUSE".
        return FILTER_NAME + "_" + sField;
    }
}
