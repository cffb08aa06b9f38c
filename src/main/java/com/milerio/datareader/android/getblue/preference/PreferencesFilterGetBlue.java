package com.milerio.datareader.android.getblue.preference;

import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesFilter_Base;
import com.milerio.android.preference.TPreferencesExt;
import com.milerio.datareader.android.getblue.R;

import java.util.Properties;

/**
 * {@link PreferencesFilter_Base} implementation
 * 
 */
public class PreferencesFilterGetBlue extends PreferencesFilter_Base {

    /**
     * Filter name
     */
    private static final String FILTER_NAME = "GETBLUE";
    /**
     * Current preferences version
     */
    private static final int CURRENT_PREF_VERSION = 1;

    // Legacy preference field names
    public static final String LEGACY_HEXADECIMAL_EDITOR = "EXADECIMAL_EDITOR";
    /**
     * These legacy values are the exact keys found in older stored settings. They must stay
     * unchanged, even where they differ from the new field suffixes, or existing values are lost
     * during migration.
     */
    public static final String LEGACY_CONNECTION_PAUSE = "CONNECTION_PAUSE";
    public static final String LEGACY_CONNECTION_ATTEMPTS = "CONNECTION_ATTEMPTS";
    public static final String LEGACY_RAW_MODE = "RAW_MODE";
    public static final String LEGACY_DATA_TIMEOUT = "DATA_TIMEOUT";
    public static final String LEGACY_DATA_PACKET_SIZE = "DATA_PACKET_SIZE";
    public static final String LEGACY_DATA_SEPARATOR = "DATA_SEPARATOR";
    public static final String LEGACY_INCLUDE_SEPARATOR = "INCLUDE_SEPARATOR";
    public static final String LEGACY_FORWARD_SHOW_TRACE_LOGS = "FORWARDING_SHOW_TRACE_LOGS";
    public static final String LEGACY_FORWARD_SHOW_RESPONSE = "FORWARDING_SHOW_RESPONSE";
    public static final String LEGACY_FORWARD_BIDIRECTIONAL_MODE = "FORWARDING_BIDIRECTIONAL_MODE";
    public static final String LEGACY_INPUT_TYPE = "INPUT_TYPE";
    public static final String LEGACY_OUTPUT_TYPE = "OUTPUT_TYPE";
    public static final String LEGACY_FONT_SIZE_DATA = "FONT_SIZE_DATA";
    public static final String LEGACY_FONT_SIZE_LOGS = "FONT_SIZE_LOGS";
    public static final String LEGACY_MAX_ROWS_DATA = "MAX_ROWS_DATA";
    public static final String LEGACY_STARTUP_ON_BOOT = "STARTUP_ON_BOOT";
    /**
     * The old camera key used the BC_ prefix. Its replacement lives under ZXING_ instead of the
     * filter namespace.
     */
    public static final String LEGACY_CAMERA_SCANNER = "BC_CAMERA_SCANNER";
    /** @see #PREF_DATA_HISTORY */
    public static final String LEGACY_DATA_HISTORY = "data-history";

    /**
     * Configuration version
     */
    private static final String PREF_VERSION = buildFieldName("VERSION");

    // List of Static preferences
    /**
     * Preference field name: Hexadecimal editor <br>
     * Enable/Disable the mini hexadecimal editor.
     */
    public static final String PREF_HEXADECIMAL_EDITOR = buildFieldName("HEXADECIMAL_EDITOR");

    /**
     * Preference field name: Connection pause <br>
     * Define the pause time to reconnect to the device after an established connection fails.
     */
    public static final String PREF_CONNECTION_PAUSE = buildFieldName("CONNECTION_PAUSE");

    /**
     * Preference field name: Connection attempts <br>
     * Define the maximum attempts to reconnect to the device.
     */
    public static final String PREF_CONNECTION_ATTEMPTS = buildFieldName("CONNECTION_ATTEMPTS");

    /**
     * Preference field name: Raw mode <br>
     * Transmit the data without considering the separator character.
     */
    public static final String PREF_RAW_MODE = buildFieldName_GetBlueDevice("RAW_MODE");

    /**
     * Preference field name: Data timeout <br>
     * Define the maximum time to collect data from the device to send to the forwarders.
     */
    public static final String PREF_DATA_TIMEOUT = buildFieldName_GetBlueDevice("DATA_TIMEOUT");

    /**
     * Preference field name: Data pack size <br>
     * Maximum packet size to send.
     */
    public static final String PREF_DATA_PACKET_SIZE = buildFieldName_GetBlueDevice("DATA_PACKET_SIZE");

    /**
     * Preference field name: Data separator <br>
     * Separate the multiple scanned through this character.
     */
    public static final String PREF_DATA_SEPARATOR = buildFieldName_GetBlueDevice("DATA_SEPARATOR");

    /**
     * Preference field name: Include separator <br>
     * Include the separator character at end of the data.
     */
    public static final String PREF_INCLUDE_SEPARATOR = buildFieldName_GetBlueDevice("INCLUDE_SEPARATOR");

    /**
     * Preference field name: Forward show traces in Log view <br> * The forwarding process shows a trace into the log
     * view tab.
     */
    public static final String PREF_FORWARD_SHOW_TRACE_LOGS = buildFieldName("FORWARDING_SHOW_TRACE_LOGS");

    /**
     * Preference field name: Forward show response <br>
     * * The forwarding process shows a message response in a popup.
     */
    public static final String PREF_FORWARD_SHOW_RESPONSE = buildFieldName("FORWARDING_SHOW_RESPONSE");

    /**
     * Preference field name: Forward bidirectional mode<br>
     * The forwarding process allows bidirectional data transmission.
     */
    public static final String PREF_FORWARD_BIDIRECTIONAL_MODE = buildFieldName("FORWARDING_BIDIRECTIONAL_MODE");

    /**
     * Preference field name: Input Type<br>
     * The type of datasource to be used as input.
     */
    public static final String PREF_INPUT_TYPE = buildFieldName("INPUT_TYPE");

    /**
     * Preference field name: Output Type<br>
     * The type of datasource to be used as output.
     */
    public static final String PREF_OUTPUT_TYPE = buildFieldName("OUTPUT_TYPE");

    /**
     * Preference field name: Font Size of the Data View<br>
     * The relative font size in the Data View.
     */
    public static final String PREF_FONT_SIZE_DATA = buildFieldName("FONT_SIZE_DATA");

    /**
     * Preference field name: Font Size of the Logs View<br>
     * The relative font size in the Logs View.
     */
    public static final String PREF_FONT_SIZE_LOGS = buildFieldName("FONT_SIZE_LOGS");

    /**
     * Preference field name: Max Rows in Data view<br>
     * The max numbers of rows shown in the data view.
     */
    public static final String PREF_MAX_ROWS_DATA = buildFieldName("MAX_ROWS_DATA");

    /**
     * Preference field name: Startup This app Startup at Boot-up.
     */
    public static final String PREF_STARTUP_ON_BOOT = buildFieldName("STARTUP_ON_BOOT");

    /**
     * Preference field name: Camera Scanner<br>
     * The type of camera service.
     */
    public static final String PREF_CAMERA_SCANNER = buildFieldName_ZXING("CAMERA_SCANNER");

    /**
     * Datasource history
     */
    public static final String PREF_DATA_HISTORY = buildFieldName("DATA_HISTORY");

    // Constructors
    // /////////////////////////////////////////////////////////////////////////////////////////////
    public PreferencesFilterGetBlue() {
        // Stores older than CURRENT_PREF_VERSION go through migrateLegacyFields. Raising it reruns
        // the legacy mapping for stores saved at a lower version.
        super(FILTER_NAME, PREF_VERSION, CURRENT_PREF_VERSION);
    }

    // Public Static Methods
    // /////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * @return The filter with all the default fields registered.
     */
    public static PreferencesFilterGetBlue createDefault() {
        // Builds the filter with every known field. If any addField throws, the later fields and
        // the resource file are skipped, and the partly filled filter is still returned.
        PreferencesFilterGetBlue pObj = new PreferencesFilterGetBlue();
        try {
            pObj.addField(PREF_HEXADECIMAL_EDITOR, E_DataType.DT_BOOLEAN);
            pObj.addField(PREF_CAMERA_SCANNER, E_DataType.DT_STRING);
            pObj.addField(PREF_CONNECTION_PAUSE, E_DataType.DT_LONG);
            pObj.addField(PREF_CONNECTION_ATTEMPTS, E_DataType.DT_INT);
            pObj.addField(PREF_RAW_MODE, E_DataType.DT_BOOLEAN);
            pObj.addField(PREF_DATA_TIMEOUT, E_DataType.DT_LONG);
            pObj.addField(PREF_DATA_PACKET_SIZE, E_DataType.DT_INT);
            pObj.addField(PREF_DATA_SEPARATOR, E_DataType.DT_STRING);
            pObj.addField(PREF_INCLUDE_SEPARATOR, E_DataType.DT_BOOLEAN);
            pObj.addField(PREF_FORWARD_SHOW_TRACE_LOGS, E_DataType.DT_BOOLEAN);
            pObj.addField(PREF_FORWARD_SHOW_RESPONSE, E_DataType.DT_BOOLEAN);
            // Defaults are passed as strings whatever the data type, so a boolean default is
            // written as "false".
            pObj.addField(PREF_FORWARD_BIDIRECTIONAL_MODE, E_DataType.DT_BOOLEAN, Boolean.FALSE.toString());
            // Input and output types start as "NONE" when nothing has been stored.
            pObj.addField(PREF_INPUT_TYPE, E_DataType.DT_STRING, "NONE");
            pObj.addField(PREF_OUTPUT_TYPE, E_DataType.DT_STRING, "NONE");
            pObj.addField(PREF_FONT_SIZE_DATA, E_DataType.DT_FLOAT);
            pObj.addField(PREF_FONT_SIZE_LOGS, E_DataType.DT_FLOAT);
            pObj.addField(PREF_MAX_ROWS_DATA, E_DataType.DT_INT);
            // Registered as a string field, so readers receive this value as text.
            pObj.addField(PREF_STARTUP_ON_BOOT, E_DataType.DT_STRING);
            // The history starts out as an empty string rather than being absent.
            pObj.addField(PREF_DATA_HISTORY, E_DataType.DT_STRING, "");
            // Register the preferences resource file
            pObj.registerResourceFile(R.xml.preferences);
        } catch (PreferenceException ex) {
            // A registration error is logged but not rethrown, so callers always get an object
            // back.
            getLogger().error(ex.getMessage());
        }
        return pObj;
    }

    @Override
    protected void migrateLegacyFields(TPreferencesExt prefs) {
        // Runs the legacy mapping only while the stored version is below the current one. Each
        // call maps an old key to its new key. The Properties overload must list the same pairs.
        if (readPreferenceVersion(prefs) < CURRENT_PREF_VERSION) {
            replaceLegacyField(prefs, PREF_HEXADECIMAL_EDITOR, LEGACY_HEXADECIMAL_EDITOR);
            replaceLegacyField(prefs, PREF_CONNECTION_PAUSE, LEGACY_CONNECTION_PAUSE);
            replaceLegacyField(prefs, PREF_CONNECTION_ATTEMPTS, LEGACY_CONNECTION_ATTEMPTS);
            replaceLegacyField(prefs, PREF_RAW_MODE, LEGACY_RAW_MODE);
            replaceLegacyField(prefs, PREF_DATA_TIMEOUT, LEGACY_DATA_TIMEOUT);
            replaceLegacyField(prefs, PREF_DATA_PACKET_SIZE, LEGACY_DATA_PACKET_SIZE);
            replaceLegacyField(prefs, PREF_DATA_SEPARATOR, LEGACY_DATA_SEPARATOR);
            replaceLegacyField(prefs, PREF_INCLUDE_SEPARATOR, LEGACY_INCLUDE_SEPARATOR);
            replaceLegacyField(prefs, PREF_FORWARD_SHOW_TRACE_LOGS, LEGACY_FORWARD_SHOW_TRACE_LOGS);
            replaceLegacyField(prefs, PREF_FORWARD_SHOW_RESPONSE, LEGACY_FORWARD_SHOW_RESPONSE);
            replaceLegacyField(prefs, PREF_FORWARD_BIDIRECTIONAL_MODE, LEGACY_FORWARD_BIDIRECTIONAL_MODE);
            replaceLegacyField(prefs, PREF_INPUT_TYPE, LEGACY_INPUT_TYPE);
            replaceLegacyField(prefs, PREF_OUTPUT_TYPE, LEGACY_OUTPUT_TYPE);
            replaceLegacyField(prefs, PREF_FONT_SIZE_DATA, LEGACY_FONT_SIZE_DATA);
            replaceLegacyField(prefs, PREF_FONT_SIZE_LOGS, LEGACY_FONT_SIZE_LOGS);
            replaceLegacyField(prefs, PREF_MAX_ROWS_DATA, LEGACY_MAX_ROWS_DATA);
            replaceLegacyField(prefs, PREF_STARTUP_ON_BOOT, LEGACY_STARTUP_ON_BOOT);
            replaceLegacyField(prefs, PREF_CAMERA_SCANNER, LEGACY_CAMERA_SCANNER);
            replaceLegacyField(prefs, PREF_DATA_HISTORY, LEGACY_DATA_HISTORY);
        }
    }

    @Override
    protected void migrateLegacyFields(Properties props) {
        // This uses the same old-to-new pairs as the TPreferencesExt overload, and the two lists
        // must be kept identical.
        if (readPreferenceVersion(props) < CURRENT_PREF_VERSION) {
            replaceLegacyField(props, PREF_HEXADECIMAL_EDITOR, LEGACY_HEXADECIMAL_EDITOR);
            replaceLegacyField(props, PREF_CONNECTION_PAUSE, LEGACY_CONNECTION_PAUSE);
            replaceLegacyField(props, PREF_CONNECTION_ATTEMPTS, LEGACY_CONNECTION_ATTEMPTS);
            replaceLegacyField(props, PREF_RAW_MODE, LEGACY_RAW_MODE);
            replaceLegacyField(props, PREF_DATA_TIMEOUT, LEGACY_DATA_TIMEOUT);
            replaceLegacyField(props, PREF_DATA_PACKET_SIZE, LEGACY_DATA_PACKET_SIZE);
            replaceLegacyField(props, PREF_DATA_SEPARATOR, LEGACY_DATA_SEPARATOR);
            replaceLegacyField(props, PREF_INCLUDE_SEPARATOR, LEGACY_INCLUDE_SEPARATOR);
            replaceLegacyField(props, PREF_FORWARD_SHOW_TRACE_LOGS, LEGACY_FORWARD_SHOW_TRACE_LOGS);
            replaceLegacyField(props, PREF_FORWARD_SHOW_RESPONSE, LEGACY_FORWARD_SHOW_RESPONSE);
            replaceLegacyField(props, PREF_FORWARD_BIDIRECTIONAL_MODE, LEGACY_FORWARD_BIDIRECTIONAL_MODE);
            replaceLegacyField(props, PREF_INPUT_TYPE, LEGACY_INPUT_TYPE);
            replaceLegacyField(props, PREF_OUTPUT_TYPE, LEGACY_OUTPUT_TYPE);
            replaceLegacyField(props, PREF_FONT_SIZE_DATA, LEGACY_FONT_SIZE_DATA);
            replaceLegacyField(props, PREF_FONT_SIZE_LOGS, LEGACY_FONT_SIZE_LOGS);
            replaceLegacyField(props, PREF_MAX_ROWS_DATA, LEGACY_MAX_ROWS_DATA);
            replaceLegacyField(props, PREF_STARTUP_ON_BOOT, LEGACY_STARTUP_ON_BOOT);
            replaceLegacyField(props, PREF_CAMERA_SCANNER, LEGACY_CAMERA_SCANNER);
            replaceLegacyField(props, PREF_DATA_HISTORY, LEGACY_DATA_HISTORY);
        }
    }

    // Private Static Methods
    // /////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * @see PreferencesFilter_Base#buildFieldName(String, String)
     * @param sField
     * @return String
     */
    private static String buildFieldName(String sField) {
        // FILTER_NAME is a compile-time constant, so it is already set when the static PREF_
        // fields call this during class initialisation.
        return buildFieldName(FILTER_NAME, sField);
    }

    /**
     * @see PreferencesFilter_Base#buildFieldName(String, String)
     * @param sField
     * @return String
     */
    private static String buildFieldName_GetBlueDevice(String sField) {
        // Device-related fields use the "GBLU_DEVICE" namespace instead of the filter name. Moving
        // a field between namespaces changes its stored key.
        return buildFieldName("GBLU_DEVICE", sField);
    }

    /**
     * Plain concatenation that bypasses the base naming. For example, "CAMERA_SCANNER" becomes
     * "ZXING_CAMERA_SCANNER".
     */
    private static String buildFieldName_ZXING(String sField) {
        return "ZXING_" + sField;
    }

}
