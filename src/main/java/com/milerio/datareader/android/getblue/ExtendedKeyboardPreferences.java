/*
 * Builds the keyboard preferences screen from an XML layout whose contents depend on how the
 * screen was opened. When the system-settings extra is false, as DatasourceList passes it, the
 * screen drops the about section and keeps a link to the system input method settings. Otherwise,
 * including when no extras are given, the link is removed. It also wires the policies entry to the
 * data modifier editor and fills the keyboard layout list, with a summary showing the current
 * layout. Finally, it asks the license info to validate.
 */
package com.milerio.datareader.android.getblue;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.milerio.android.TApplication;
import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.barcodekbd.CameraConfiguration;
import com.milerio.android.barcodekbd.KeyboardLayout;
import com.milerio.android.barcodekbd.activity.DataModifierListEditor;
import com.milerio.android.barcodekbd.preference.PreferencesFilterBarcodeKeyboard;

public class ExtendedKeyboardPreferences extends CommonPreferences implements Preference.OnPreferenceChangeListener {

  public static final String EXTRA_SYSTEM_SETTINGS = "system-settings";
  private static final String KEYBOARD_SETTINGS_LINK = "KEYBOARD_SETTINGS_LINK";

  private Preference prefSettings;
  private Preference prefPolicies;

  public ExtendedKeyboardPreferences() {
    super(R.xml.keyboard_preferences);
  }

  @Override
  protected void initialize(Bundle savedInstanceState, PreferenceScreen ps) {
    Bundle extras = super.getIntent().getExtras();
    Preference pref;
    // getBoolean defaults to true, so a missing extra counts as being opened from system settings.
    if (extras == null || extras.getBoolean(EXTRA_SYSTEM_SETTINGS, true)) {
      pref = ps.findPreference(KEYBOARD_SETTINGS_LINK);
      ps.removePreference(pref);
    } else {
      pref = ps.findPreference("ABOUT_CATEGORY");
      ps.removePreference(pref);
      pref = ps.findPreference(KEYBOARD_SETTINGS_LINK);
      // prefSettings stays null on the other branch; onPreferenceClick matches clicked preferences
      // to these fields by identity.
      pref.setOnPreferenceClickListener(this);
      prefSettings = pref;
    }

    pref = ps.findPreference(PreferencesFilterBarcodeKeyboard.PREF_BARCODEKBD_POLICIES);
    pref.setOnPreferenceClickListener(this);
    prefPolicies = pref;

    CameraConfiguration configuration = new CameraConfiguration(this);
    {
      pref = ps.findPreference(PreferencesFilterBarcodeKeyboard.PREF_KEYBOARD_LAYOUT);
      pref.setOnPreferenceChangeListener(this);
      KeyboardLayout selected = configuration.getKeyboardLayout();
      KeyboardLayout.List list = new KeyboardLayout.List(this, selected);
      ((ListPreference) pref).setEntries(list.getEntries());
      ((ListPreference) pref).setEntryValues(list.getEntryValues());
      ((ListPreference) pref).setValueIndex(list.getSelectedIndex());
      // Called directly with the KeyboardLayout object so the summary shows the current layout
      // before any change; this call takes the instanceof branch.
      onPreferenceChange(pref, selected);
    }

    TApplication application = (TApplication) super.getApplication();
    application.getLicenseInfo().validate();
  }

  @Override
  public boolean onPreferenceClick(Preference pref) {
    boolean res;
    if (pref == prefSettings) {
      TApplication application = (TApplication) super.getApplication();
      startActivity(application.getIntentSettings(Settings.ACTION_INPUT_METHOD_SETTINGS));
      res = true;
    } else if (pref == prefPolicies) {
      final Intent intent = new Intent(this, DataModifierListEditor.class);
      startActivity(intent);
      res = true;
    } else {
      // Other preferences fall back to the base class handling.
      res = super.onPreferenceClick(pref);
    }
    return res;
  }

  public boolean onPreferenceChange(Preference pref, Object newValue) {
    String key = pref.getKey();
    if (key.equals(PreferencesFilterBarcodeKeyboard.PREF_KEYBOARD_LAYOUT)) {
      KeyboardLayout kbdLayout;
      if (newValue instanceof KeyboardLayout) {
        kbdLayout = (KeyboardLayout) newValue;
      } else {
        // Values coming from the list are the entry value strings, turned back into the enum by
        // name.
        kbdLayout = KeyboardLayout.valueOf(newValue.toString());
      }
      pref.setSummary(getString(R.string.barcodekbd_preferences_keyboard_layout_summary, kbdLayout.getLabel(this)));
    }
    // Returning true lets every change be stored.
    return true;
  }
}
