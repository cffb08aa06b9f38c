/*
 * Settings screen for the barcode keyboard, built on CommonPreferences from the
 * keyboard_preferences XML. initialize registers each preference, then passes the stored
 * configuration values straight to onPreferenceChange so that summaries and enabled states match
 * saved settings before the user edits anything. onPreferenceChange validates numeric input with
 * checkInt, rewrites summaries, and enables or disables the two hardware-scanner timing entries
 * according to the chosen scanner name. Clicks either open a single-choice dialog for the search
 * key or start the policy editor, and initializeZXingPreferences moves legacy keys into the
 * ZxingConfiguration.
 */
package com.milerio.android.barcodekbd.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.barcodekbd.AndroidApplications;
import com.milerio.android.barcodekbd.CameraConfiguration;
import com.milerio.android.barcodekbd.KeyboardLayout;
import com.milerio.android.barcodekbd.R;
import com.milerio.android.barcodekbd.preference.PreferencesFilterBarcodeKeyboard;
import com.milerio.android.preference.TPreferencesExt;
import com.milerio.zxing.client.android.ZxingConfiguration;

public class CameraKeyboardPreferences
    extends CommonPreferences
    implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Dialog id that showDialog passes back into onCreateDialog; any other id is left to the
     * superclass.
     */
    private final static int DLG_SEARCH = 100;

    private Preference m_prefKeySearch;
    private Preference m_prefKeyboardPolicies;
    private Preference m_prefHardScannerAutoStop;
    private Preference m_prefHardScannerScanDelay;

    /**
     * Built once in initialize and only read there for starting values; SingleChoiseDialog writes
     * through its own CameraConfiguration instead.
     */
    private CameraConfiguration m_configuration;

    public CameraKeyboardPreferences() {
        super(R.xml.keyboard_preferences);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dlg = null;

        switch (id) {
        case DLG_SEARCH:
            // The key passed here is the same constant that createDialog compares by reference, so
            // it must be this exact field and not an equal string.
            final SingleChoiseDialog scd = new SingleChoiseDialog(PreferencesFilterBarcodeKeyboard.PREF_SCANNER_ON_SEARCH);
            dlg = scd.createDialog();
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }

        return dlg;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.milerio.android.activity.CommonPreferences#initialize(android.os.Bundle,
     * android.preference.PreferenceScreen)
     */
    @Override
    protected void initialize(Bundle savedInstanceState, PreferenceScreen ps) {

        /* Preferences */
        final TPreferencesExt preferences = new TPreferencesExt(this, true);

        /* Configuration */
        m_configuration = new CameraConfiguration(preferences);

        // Preferences Search Key
        m_prefKeySearch = registerPreference(ps, PreferencesFilterBarcodeKeyboard.PREF_SCANNER_ON_SEARCH, true, false);

        // Preferences Keyboard Policies
        m_prefKeyboardPolicies = registerPreference(ps, PreferencesFilterBarcodeKeyboard.PREF_BARCODEKBD_POLICIES, true, false);

        // Preferences Hardware Scanner
        m_prefHardScannerAutoStop = registerPreference(ps, PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_AUTO_STOP, false, true);
        // Calling the listener by hand only refreshes the summary from the stored timeout; if the
        // value fails checkInt, a toast is shown and the false result is ignored.
        onPreferenceChange(m_prefHardScannerAutoStop, m_configuration.getHardwareScannerAutoStopTimeout());

        m_prefHardScannerScanDelay = registerPreference(ps, PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_SCANS_DELAY, false, true);
        onPreferenceChange(m_prefHardScannerScanDelay, m_configuration.getHardwareScannerScansDelay());

        // Must come after both timing preferences are registered, because the name branch of
        // onPreferenceChange enables or disables those two fields and would hit null otherwise.
        Preference pref = registerPreference(ps, PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_NAME, false, true);
        onPreferenceChange(pref, m_configuration.getHardwareScannerName());

        // Preferences Keyboard selection
        pref = registerPreference(ps, PreferencesFilterBarcodeKeyboard.PREF_KEYBOARD_LAYOUT, false, true);

        KeyboardLayout selected = m_configuration.getKeyboardLayout();
        // Built with the stored layout so that getSelectedIndex points at it when the list values
        // are filled in below.
        final KeyboardLayout.List list = new KeyboardLayout.List(this, selected);

        ((ListPreference) pref).setEntries(list.getEntries());
        ((ListPreference) pref).setEntryValues(list.getEntryValues());
        ((ListPreference) pref).setValueIndex(list.getSelectedIndex());
        // Passes the KeyboardLayout object itself, which the layout branch of onPreferenceChange
        // accepts directly without parsing.
        onPreferenceChange(pref, selected);
        
        // Preferences ZXing Scanner
        initializeZXingPreferences(ps, preferences);

        // Check modifications
        AndroidApplications.Factory.checkModifications(this);
    }

    protected void initializeZXingPreferences(PreferenceScreen ps, final TPreferencesExt preferences) {
        // Preference ZXing configuration
        ZxingConfiguration zxingConfiguration = m_configuration.getZxingConfiguration();
        zxingConfiguration.setPreferenceScreen(ps);

        // Migration runs only under this package prefix; each legacy value is copied into the
        // ZXing configuration, and removing the key afterwards makes that copy happen at most
        // once.
        if (super.getPackageName().startsWith("com.milerio.android.barcodekbd")) {
            // Migrate old preferences to new preferences
            String key = "BC_CAMERA_SCANNER";
            if (preferences.contains(key)) {
                zxingConfiguration.setCameraScannerSelected(preferences.getString(key, null));
                preferences.remove(key);
            }
            key = "BC_CAMERA_SCANNER_ALWAYS_PAUSE";
            if (preferences.contains(key)) {
                zxingConfiguration.setBatchPause(preferences.readLong_FromString(key, null));
                preferences.remove(key);
            }
            key = "BC_CAMERA_SCANNER_ALWAYS_ON";
            if (preferences.contains(key)) {
                zxingConfiguration.setBatchEnabled(preferences.readBoolean(key, null));
                preferences.remove(key);
            }
            // This key is read but not removed, so its value is copied again on every initialize.
            key = "preferences_front_light";
            if (preferences.contains(key)) {
                zxingConfiguration.setFlashEnabled(preferences.readBoolean(key, null));
            }
            key = "BARCODE_CHARSET";
            if (preferences.contains(key)) {
                zxingConfiguration.setDefaultCharSet(preferences.readString(key, null));
                preferences.remove(key);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Starts as true so that both handled cases report the click as consumed; only the
        // fallback path takes the superclass result.
        boolean processed = true;

        if (preference == m_prefKeySearch) {
            showDialog(DLG_SEARCH);
        }
        else if (preference == m_prefKeyboardPolicies) {
            final Intent intent = new Intent(this, DataModifierListEditor.class);
            startActivity(intent);
        }
        else {
            processed = super.onPreferenceClick(preference);
        }

        return processed;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference,
     * java.lang.Object)
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();

        if (key.equals(PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_AUTO_STOP)) {
            // Accepts integers of 1 or more with no upper bound, so "0" or "abc" shows a toast and
            // returns false, which tells the preference framework not to store the value.
            if (!checkInt(newValue, 1, null)) { return false; }
            preference.setSummary(getString(
                                            R.string.barcodekbd_preferences_hardscanner_auto_stop_summary,
                                            newValue));
        }
        else if (key.equals(PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_NAME)) {
            // A null value is looked up as "", and findIndexOfValue returns -1 when nothing
            // matches, so both cases fall into the "none" branch below.
            int selectedIndex = ((ListPreference) preference).findIndexOfValue(newValue == null ? ""
                : newValue.toString());

            // Index 0 counts as no scanner, the same as an unknown value: the list is reset to
            // entry 0 and the auto-stop and delay preferences are disabled.
            if (selectedIndex <= 0) {
                preference.setSummary(R.string.barcodekbd_preferences_hardscanner_name_summary_none);
                m_prefHardScannerAutoStop.setEnabled(false);
                m_prefHardScannerScanDelay.setEnabled(false);
                ((ListPreference) preference).setValueIndex(0);
            }
            else {
                // Reads the display name at the same index found among the entry values, so the
                // entries and entryValues arrays must stay in the same order.
                final String hwName =
                    getResources().getStringArray(R.array.barcodekbd_preferences_hardscanner_name_entries)[selectedIndex];
                preference.setSummary(getString(
                                                R.string.barcodekbd_preferences_hardscanner_name_summary_selected,
                                                hwName));
                m_prefHardScannerAutoStop.setEnabled(true);
                m_prefHardScannerScanDelay.setEnabled(true);
                ((ListPreference) preference).setValueIndex(selectedIndex);
            }
        }
        else if (key.equals(PreferencesFilterBarcodeKeyboard.PREF_HARDSCANNER_SCANS_DELAY)) {
            // Unlike auto-stop, a delay of 0 is allowed; negative or unparsable input is rejected
            // with a toast.
            if (!checkInt(newValue, 0, null)) { return false; }
            preference.setSummary(getString(
                                            R.string.barcodekbd_preferences_hardscanner_scans_delay_summary,
                                            newValue));
        }
        else if (key.equals(PreferencesFilterBarcodeKeyboard.PREF_KEYBOARD_LAYOUT)) {
            // Stored values arrive as strings and are converted with KeyboardLayout.valueOf; the
            // initial call from initialize passes the object itself.
            KeyboardLayout keyboardLayout = newValue instanceof KeyboardLayout ? (KeyboardLayout) newValue
                : KeyboardLayout.valueOf(newValue.toString());

            preference.setSummary(getString(
                                            R.string.barcodekbd_preferences_keyboard_layout_summary,
                                            keyboardLayout.getLabel(this)));
        }
        else {
            // Other keys go to the superclass, whose result is dropped; this method then returns
            // true for them.
            super.onPreferenceChange(preference, newValue);
        }

        return true;
    }

    /**
     * Maps a stored scanner value to its display label, e.g. a name equal to entryValues[2]
     * returns entries[2]; a null name or a value with no match returns "?".
     */
    public static String getHardwareScannerDescription(Resources resources, String name) {
        final String[] entryValues =
            resources.getStringArray(R.array.barcodekbd_preferences_hardscanner_name_entryValues);
        int selectedIndex = -1;

        // The selectedIndex < 0 test stops the loop at the first match.
        for (int index = 0; selectedIndex < 0 && index < entryValues.length; index++)
            if (name != null && entryValues[index].equals(name)) {
                selectedIndex = index;
            }

        final String[] entries =
            resources.getStringArray(R.array.barcodekbd_preferences_hardscanner_name_entries);

        return selectedIndex < 0 ? "?" : entries[selectedIndex];
    }

    /**
     * Single-choice dialog that handles only PREF_SCANNER_ON_SEARCH; any other key makes
     * createDialog throw.
     */
    private class SingleChoiseDialog implements DialogInterface.OnClickListener {

        private Context ctx;
        private String key;
        private CameraConfiguration configuration;

        public SingleChoiseDialog(String key) {
            ctx = CameraKeyboardPreferences.this;
            configuration = new CameraConfiguration(CameraKeyboardPreferences.this);

            this.key = key;
        }

        public Dialog createDialog() {
            final int resIdTitle, resIdArray, initSelection;

            if (key == PreferencesFilterBarcodeKeyboard.PREF_SCANNER_ON_SEARCH) {
                resIdTitle = R.string.barcodekbd_preferences_key_search_title;
                resIdArray = R.array.barcodekbd_preferences_key_search_entries;
                // Index 1 means scanning on the search button is on and index 0 means off, so the
                // entries array must list "off" first, matching the which == 1 test in onClick.
                initSelection = configuration.doesScanOnSearchButton() ? 1 : 0;
            }
            else {
                throw new RuntimeException("Unexcepted key " + key);
            }

            return MessageBox.createSingleChoice(ctx,
                                                 ctx.getString(resIdTitle),
                                                 resIdArray,
                                                 initSelection,
                                                 this);

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Saves the choice at once through this dialog's own configuration, then closes the
            // dialog.
            configuration.setScanOnSearchButton(which == 1);

            dialog.dismiss();
        }
    }

    /**
     * Returns true only for a whole number within the bounds, where a null bound means no limit;
     * e.g. "5" with min 1 passes, while "", null, "abc" or "0" with min 1 fail and show a toast. A
     * Number is truncated by intValue, so 2.9 is checked as 2.
     */
    private boolean checkInt(Object val, Integer minValue, Integer maxValue) {
        Integer checkInt = null;

        if (val == null) {
            checkInt = null;
        }
        else if (val instanceof Number) {
            checkInt = ((Number) val).intValue();
        }
        else {
            final String newSTr = val.toString();
            if (newSTr.length() == 0) {
                checkInt = null;
            }
            else {
                try {
                    checkInt = Integer.parseInt(newSTr);
                } catch (Exception ex) {
                    checkInt = null;
                }
            }
        }

        if (checkInt == null) {
            checkInt = null;
        }
        else if (minValue != null && minValue > checkInt) {
            checkInt = null;
        }
        else if (maxValue != null && maxValue < checkInt) {
            checkInt = null;
        }

        if (checkInt == null) {
            Toast.makeText(this, R.string.commons_message_invalid_value, Toast.LENGTH_LONG).show();
        }

        return checkInt != null;
    }
}
