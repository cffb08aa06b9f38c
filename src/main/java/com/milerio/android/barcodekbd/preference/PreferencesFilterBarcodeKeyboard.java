/*
 * Declares the barcode keyboard's preference fields under the "BARCODEKBD" prefix and moves
 * settings saved under old unprefixed keys to the new names. It also exports and imports the data
 * modifier rules held by the shared CameraConfiguration. createDefault builds the filter with its
 * typed fields and then adds more fields from the keyboard_preferences XML resource. Both
 * migrateLegacyFields overloads apply the same renames: one works on the internal preference store
 * and one on Properties read from a file. copyCustomPropertiesToFile writes each rule as a "RULE"
 * group, and copyCustomPropertiesToInternal reads those groups back into the shared rule list.
 */
package com.milerio.android.barcodekbd.preference;

import android.content.Context;

import com.milerio.android.barcodekbd.CameraConfiguration;
import com.milerio.android.barcodekbd.DataModifier;
import com.milerio.android.barcodekbd.DataModifierAdder;
import com.milerio.android.barcodekbd.DataModifierList;
import com.milerio.android.barcodekbd.R;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesFilter_Base;
import com.milerio.android.preference.TPreferencesExt;
import com.milerio.android.util.PropertyGroup;

import java.util.Properties;

/**
 * Each public PREF_ key is the name under which a setting is stored, and createDefault declares
 * its data type.
 */
public class PreferencesFilterBarcodeKeyboard extends PreferencesFilter_Base
{
	// Filter name header definition (this will be used as prefix for field
	// IDs)...
	private final static String FILTER_NAME = "BARCODEKBD";

	// Preference version definition...
	private final static int CURRENT_PREF_VERSION = 1;

	// Legacy fields
    public final static String LEGACY_BARCODEKBD_POLICIES       = "BARCODEKBD_POLICIES";
    /**
     * Keys used before preferences were versioned; migrateLegacyFields copies their values to the
     * matching PREF_ keys.
     */
    public final static String LEGACY_BARCODE_ICON              = "BARCODEKBD_KEY_BARCODE";
    public final static String LEGACY_SCANNER_ON_SEARCH         = "BARCODEKBD_KEY_SEARCH";
    public final static String LEGACY_VIBRATION                 = "BARCODEKBD_VIBRATION";
    public final static String LEGACY_BEEP                      = "BARCODEKBD_BEEP";

    public final static String LEGACY_HARDSCANNER_AUTO_STOP     = "HARDSCANNER_AUTO_STOP";
    public final static String LEGACY_HARDSCANNER_NAME          = "HARDSCANNER_NAME";
    public final static String LEGACY_HARDSCANNER_SCANS_DELAY   = "HARDSCANNER_SCANS_DELAY";

    public final static String LEGACY_KEYBOARD_LAYOUT           = "BARCODEKBD_LAYOUT";

    // Keyboard layouts
    public final static String KEYBOARD_LAYOUT_ALPHABETIC       = "ALPHABETIC";
    public final static String KEYBOARD_LAYOUT_NUMERIC          = "NUMERIC";
    public final static String KEYBOARD_LAYOUT_SYMBOL           = "SYMBOL";

	/**
	 * FILTER_NAME is a compile-time constant, so it is already set when these static fields call
	 * buildFieldName, whatever their order in the class.
	 */
	private final static String PREF_VERSION = buildFieldName("VERSION");

    // Filter field IDs definition...
    public final static String PREF_SCANNER_ON_SEARCH           = buildFieldName("KEY_SEARCH");
    public final static String PREF_BARCODEKBD_POLICIES         = buildFieldName("POLICIES");
    public final static String PREF_BARCODE_ICON                = buildFieldName("KEY_BARCODE");
    public final static String PREF_VIBRATION                   = buildFieldName("VIBRATION");
    public final static String PREF_BEEP                        = buildFieldName("BEEP");
    public final static String PREF_KEYBOARD_LAYOUT             = buildFieldName("LAYOUT");
    public final static String PREF_HARDSCANNER_AUTO_STOP       = buildFieldName("HARDSCANNER_AUTO_STOP");
	public final static String PREF_HARDSCANNER_NAME            = buildFieldName("HARDSCANNER_NAME");
	public final static String PREF_HARDSCANNER_SCANS_DELAY     = buildFieldName("HARDSCANNER_SCANS_DELAY");

    // Others DataModifier definition...
    private final static String GROUP_DATA_MODIFIER = buildFieldName("RULE"); //An XML group name of the XML file.

    /**
     * Property keys inside a single "RULE" group; each group holds its own copy of these keys, so
     * they carry no filter prefix.
     */
    private final static String DATA_MODIFIER_NAME = "RULE_NAME";
    private final static String DATA_MODIFIER_RULE = "RULE_RULE";
    private final static String DATA_MODIFIER_APP = "RULE_APP";
    private final static String DATA_MODIFIER_DEFAULT = "RULE_DEFAULT";
    private final static String DATA_MODIFIER_DEFAULT_KEYBOARD_LAYOUT = "RULE_DEFAULT_LAYOUT";
    private final static String DATA_MODIFIER_NUMERIC_WITH_TAB = "RULE_NUMERIC_WITH_TAB";
    private final static String DATA_MODIFIER_SENDDATA_KEYBYKEY = "RULE_SENDDATA_KEY_BY_KEY";

    /**
     * Shared configuration object; the rule list is read from it, so exports and imports act on
     * the same rules the keyboard uses.
     */
    private CameraConfiguration m_config;

    private DataModifierList m_dataModifierList;
    /**
     * Builds rules from imported values and adds them to m_dataModifierList, the list passed to it
     * here.
     */
    private DataModifierAdder m_dataModifierAdder;

	public PreferencesFilterBarcodeKeyboard(Context ctx)
	{
		// Initialize filter
		super(FILTER_NAME, PREF_VERSION, CURRENT_PREF_VERSION);

        // The base class is set up first with the filter name, the version key and the current
        // version; the rule list is then taken from the shared configuration.
        m_config = CameraConfiguration.getInstance(ctx);
        m_dataModifierList = m_config.getDataModifierList();
        m_dataModifierAdder = new DataModifierAdder(m_dataModifierList);

    }

    /**
     * Creates a filter with every field declared; callers get a usable object even if registration
     * fails.
     */
    public static PreferencesFilterBarcodeKeyboard createDefault(Context ctx)
    {
        PreferencesFilterBarcodeKeyboard filter = new PreferencesFilterBarcodeKeyboard(ctx);
        try
        {
            // Add filter fields...
            filter.addField(PREF_SCANNER_ON_SEARCH, E_DataType.DT_BOOLEAN, "false");
            filter.addField(PREF_BARCODE_ICON,      E_DataType.DT_BOOLEAN);
            filter.addField(PREF_VIBRATION,         E_DataType.DT_BOOLEAN);
            filter.addField(PREF_BEEP,              E_DataType.DT_BOOLEAN);
            filter.addField(PREF_KEYBOARD_LAYOUT,   E_DataType.DT_STRING);

            filter.addField(PREF_HARDSCANNER_AUTO_STOP, E_DataType.DT_INT);
            filter.addField(PREF_HARDSCANNER_NAME,      E_DataType.DT_STRING);
            filter.addField(PREF_HARDSCANNER_SCANS_DELAY, E_DataType.DT_INT);

            // Parse resource XML to add filter fields...
            filter.registerResourceFile(R.xml.keyboard_preferences);
        }
        catch (PreferenceException ex)
        {
            // The exception is logged and not rethrown, so the returned filter may hold only the
            // fields added before the failure.
            getLogger().error(ex.getMessage());
        }
        return filter;
    }


	@Override
    protected void migrateLegacyFields(TPreferencesExt prefs)
    {
        // A stored version below 1 means the data predates versioning and still uses the LEGACY_
        // keys; raising CURRENT_PREF_VERSION later would need another block for the new step.
        int iPrefVersion = readPreferenceVersion(prefs);

        if (iPrefVersion < 1)
        {
        	// Each call pairs a new key with its old key, so the eight pairs must match the ones
        	// in the Properties overload below.
        	replaceLegacyField(prefs, PREF_SCANNER_ON_SEARCH,       LEGACY_SCANNER_ON_SEARCH);
        	replaceLegacyField(prefs, PREF_BARCODE_ICON,            LEGACY_BARCODE_ICON);
        	replaceLegacyField(prefs, PREF_VIBRATION,               LEGACY_VIBRATION);
        	replaceLegacyField(prefs, PREF_BEEP,                    LEGACY_BEEP);
        	replaceLegacyField(prefs, PREF_HARDSCANNER_AUTO_STOP,   LEGACY_HARDSCANNER_AUTO_STOP);
        	replaceLegacyField(prefs, PREF_HARDSCANNER_NAME,        LEGACY_HARDSCANNER_NAME);
        	replaceLegacyField(prefs, PREF_HARDSCANNER_SCANS_DELAY, LEGACY_HARDSCANNER_SCANS_DELAY);
        	replaceLegacyField(prefs, PREF_KEYBOARD_LAYOUT,         LEGACY_KEYBOARD_LAYOUT);
        }
    }


// ********************************************************
    @Override
    protected void migrateLegacyFields(Properties props)
    {
        // Same migration as above, applied to properties loaded from an exported file so that old
        // exports still import.
        int iPrefVersion = readPreferenceVersion(props);

        if (iPrefVersion < 1)
        {
            replaceLegacyField(props, PREF_SCANNER_ON_SEARCH,       LEGACY_SCANNER_ON_SEARCH);
            replaceLegacyField(props, PREF_BARCODE_ICON,            LEGACY_BARCODE_ICON);
            replaceLegacyField(props, PREF_VIBRATION,               LEGACY_VIBRATION);
            replaceLegacyField(props, PREF_BEEP,                    LEGACY_BEEP);
            replaceLegacyField(props, PREF_HARDSCANNER_AUTO_STOP,   LEGACY_HARDSCANNER_AUTO_STOP);
            replaceLegacyField(props, PREF_HARDSCANNER_NAME,        LEGACY_HARDSCANNER_NAME);
            replaceLegacyField(props, PREF_HARDSCANNER_SCANS_DELAY, LEGACY_HARDSCANNER_SCANS_DELAY);
            replaceLegacyField(props, PREF_KEYBOARD_LAYOUT,         LEGACY_KEYBOARD_LAYOUT);
        }
    }

    @Override
	public void copyCustomPropertiesToFile(TPreferencesExt prefsSrc, PropertyGroup propGrpDest) throws PreferenceException
	{
        // The list is fetched again from the configuration, so the export holds the rules as they
        // are now, not as they were at construction.
        m_dataModifierList = m_config.getDataModifierList();
		for(int i=0; i<m_dataModifierList.size(); i++)
		{
            PropertyGroup grpModifier = new PropertyGroup();
            Properties props = grpModifier.getProperties();
            DataModifier dataModifier = m_dataModifierList.get(i);
            // Every rule becomes its own sibling group with the same name, and the import step
            // finds rules by that name.
            grpModifier.setName(GROUP_DATA_MODIFIER);

            props.setProperty(DATA_MODIFIER_NAME, dataModifier.getName());
            props.setProperty(DATA_MODIFIER_RULE, dataModifier.getDataModifier().toString());
            props.setProperty(DATA_MODIFIER_APP, dataModifier.getPackageName());
            props.setProperty(DATA_MODIFIER_DEFAULT, String.valueOf(dataModifier.isDefault()));
            // The layout is stored as a layout name rather than as true/false;
            // setDefaultKeyboardLayout reads it back on import.
            props.setProperty(DATA_MODIFIER_DEFAULT_KEYBOARD_LAYOUT, dataModifier.useSymbolLayout() ? KEYBOARD_LAYOUT_NUMERIC : KEYBOARD_LAYOUT_ALPHABETIC);
            // Booleans are written with String.valueOf, giving "true" or "false", the form
            // Boolean.parseBoolean and the adder read back.
            props.setProperty(DATA_MODIFIER_NUMERIC_WITH_TAB, String.valueOf(dataModifier.isReplaceTabWithAtEnabled()));
            props.setProperty(DATA_MODIFIER_SENDDATA_KEYBYKEY, String.valueOf(dataModifier.isDataSentAsKeystrokes()));
            propGrpDest.addGroup(grpModifier);
        }
	}

	@Override
	public void copyCustomPropertiesToInternal(PropertyGroup propGrpSrc, TPreferencesExt prefsDest) throws PreferenceException
	{
        // Existing rules are removed first, so an import replaces the rule set instead of adding
        // to it; a file with no "RULE" groups leaves the list empty.
        m_dataModifierList.clear();

        //Before adding new GROUP_DATA_MODIFIER we will clear the old Values
        for (int i = 0; i < propGrpSrc.getCountGroups(); i++)
        {
        	PropertyGroup grp = propGrpSrc.getGroup(i);
    		String sGrpName = grp.getName();
    		// Groups without a name, or with any other name, are skipped, so other data in the
    		// same file does not affect the rules.
    		if (sGrpName == null || !sGrpName.equals(GROUP_DATA_MODIFIER))
            {
    			// Discard unrelated groups...
    			continue;
    		}

    		Properties props = grp.getProperties();
    		// Some adder setters take the key as well as the value, so sKey is set again before
    		// each of those calls.
    		String sKey = DATA_MODIFIER_NAME, sVal;

    		// > Add data modifier to filter
    		sVal = props.getProperty(sKey, "");
    		m_dataModifierAdder.setName(sKey, sVal);

    		sVal = props.getProperty(DATA_MODIFIER_RULE, "");
    		m_dataModifierAdder.setRuleCommand(sVal);

            sVal = props.getProperty(DATA_MODIFIER_APP, "");
            m_dataModifierAdder.setPackage(sVal);

            sKey = DATA_MODIFIER_DEFAULT_KEYBOARD_LAYOUT;
            sVal = props.getProperty(sKey, "");
            m_dataModifierAdder.setDefaultKeyboardLayout(sKey, sVal);

            sKey = DATA_MODIFIER_NUMERIC_WITH_TAB;
            sVal = props.getProperty(sKey, "");
            m_dataModifierAdder.setUseNumericLayoutWithTabKey(sKey, sVal);

            sKey = DATA_MODIFIER_SENDDATA_KEYBYKEY;
            sVal = props.getProperty(sKey, "");
            m_dataModifierAdder.setSendDataKeyByKey(sKey, sVal);

            // Any value other than "true" (ignoring case), including a missing one, gives a
            // non-default rule.
            boolean bDefault = Boolean.parseBoolean(props.getProperty(DATA_MODIFIER_DEFAULT, "false"));
            // If add fails, the || stops before save runs; in either failure case the rule is
            // logged by name and skipped, and the loop goes on with the next group.
            if (!m_dataModifierAdder.add(bDefault) || !m_dataModifierList.save())
            {
                logger.error("Cannot load data modifier '" + props.getProperty(DATA_MODIFIER_NAME, "") + "'.");
                continue;
            }
            logger.debug(grp.toString());
        }
    }


    /**
     * Builds a prefixed key through the base class, so every field name in this filter shares the
     * FILTER_NAME prefix.
     */
    private static String buildFieldName(String sField)
    {
        return PreferencesFilter_Base.buildFieldName(FILTER_NAME, sField);
    }
}
