/*
 * Preference screen for the app's connection and data settings, built on CommonPreferences.
 * initialize registers the settings, marks the connection and data values as mandatory and checks
 * that the data separator compiles as a regular expression. onResume and the change and click
 * listeners keep two dependent displays in step: the startup-on-boot summary follows the chosen
 * value, and raw mode disables the timeout, packet size and separator settings and switches the
 * include-separator summaries.
 */
package com.milerio.datareader.android.getblue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milerio.android.activity.AbstractPreferenceValidator;
import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.activity.MandatoryPreferenceValidator;
import com.milerio.datareader.android.getblue.preference.PreferencesFilterGetBlue;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Preferences extends CommonPreferences implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Kept so onPreferenceChange can recognise it and update its summary.
	 */
	private Preference startupAfterBoot;

	private CheckBoxPreference rawMode;

	private CheckBoxPreference includeSeparator;

	public Preferences() {
		super(R.xml.preferences);
	}

	@Override
	protected void initialize(Bundle savedInstanceState, PreferenceScreen ps) {
		this.startupAfterBoot = registerPreference(ps, PreferencesFilterGetBlue.PREF_STARTUP_ON_BOOT, false, true);
		this.rawMode = (CheckBoxPreference) registerPreference(ps, PreferencesFilterGetBlue.PREF_RAW_MODE, true, false);
		this.includeSeparator = (CheckBoxPreference) registerPreference(ps, PreferencesFilterGetBlue.PREF_INCLUDE_SEPARATOR, false, false);

		// Preferences with mandatory fields
		MandatoryPreferenceValidator mv = new MandatoryPreferenceValidator(this, R.string.commons_preferences_validator_mandatory);
		registerPreference(ps, PreferencesFilterGetBlue.PREF_CONNECTION_PAUSE, false, null, true, mv, true);
		registerPreference(ps, PreferencesFilterGetBlue.PREF_CONNECTION_ATTEMPTS, false, null, true, mv, true);
		registerPreference(ps, PreferencesFilterGetBlue.PREF_DATA_TIMEOUT, false, null, true, mv, true);
		registerPreference(ps, PreferencesFilterGetBlue.PREF_DATA_PACKET_SIZE, false, null, true, mv, true);
		registerPreference(ps, PreferencesFilterGetBlue.PREF_MAX_ROWS_DATA, false, null, true, mv, true);

		// Data separator
		AbstractPreferenceValidator validator = new AbstractPreferenceValidator() {
			@Override
			protected String validate(Preference preference, Object value) {
				// A null value is accepted; any other value must compile as a regular expression.
				String pattern = (value == null ? null : value.toString());
				String error = null;

				if (pattern != null) {
					try {
						Pattern.compile(pattern);
					} catch (PatternSyntaxException ex) {
						// The error position is shown 1-based, so index 0 appears as 1, and an
						// unknown index of -1 appears as 0.
						error = Preferences.this.getString(R.string.preferences_data_separator_error, 1 + ex.getIndex(), ex.getPattern());
					}
				}

				return error;
			}
		}.init(this, true);
		registerPreference(ps, PreferencesFilterGetBlue.PREF_DATA_SEPARATOR, false, null, true, validator, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences props = PreferenceManager.getDefaultSharedPreferences(this);

		String value = props.getString(PreferencesFilterGetBlue.PREF_STARTUP_ON_BOOT, null);
		updateStartupAfterBoot(value);

		// Reads the stored raw-mode flag and falls back to the default from resources when it is
		// unset.
		boolean enabled = props.getBoolean(PreferencesFilterGetBlue.PREF_RAW_MODE, getResources().getBoolean(R.bool.preferences_RAW_MODE));
		updateRawMode(enabled);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only startupAfterBoot is handled, and returning true lets every change be stored.
		if (preference == this.startupAfterBoot)
			updateStartupAfterBoot(newValue.toString());
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean result;

		if (preference == this.rawMode) {
			// Uses the checkbox's current state to enable or disable the dependent settings.
			updateRawMode(this.rawMode.isChecked());
			result = true;
		} else
			result = super.onPreferenceClick(preference);

		return result;
	}

	// -----------------------------------------------------------------------
	// Sub methods
	// -----------------------------------------------------------------------

	private void updateRawMode(boolean enabled) {
		String[] preferences = { PreferencesFilterGetBlue.PREF_DATA_TIMEOUT, PreferencesFilterGetBlue.PREF_DATA_PACKET_SIZE, PreferencesFilterGetBlue.PREF_DATA_SEPARATOR };
		PreferenceScreen ps = super.getPreferenceScreen();
		Preference preference;

		// A setting that is not found is skipped; the rest are disabled while raw mode is on and
		// enabled otherwise.
		for (String name : preferences) {
			preference = ps.findPreference(name);
			if (preference != null)
				preference.setEnabled(!enabled);
		}

		if (enabled) {
			this.includeSeparator.setSummaryOn(R.string.preferences_include_separator_summary_on_raw_mode);
			this.includeSeparator.setSummaryOff(R.string.preferences_include_separator_summary_off_raw_mode);
		} else {
			this.includeSeparator.setSummaryOn(R.string.preferences_include_separator_summary_on);
			this.includeSeparator.setSummaryOff(R.string.preferences_include_separator_summary_off);
		}
	}

	private void updateStartupAfterBoot(String value) {
		int arrayResId = R.array.preferences_startup_on_boot_entryValues;
		String[] values = super.getResources().getStringArray(arrayResId);

		arrayResId = R.array.preferences_startup_on_boot_entrySummaries;
		String[] summaries = super.getResources().getStringArray(arrayResId);

		int index = 0;
		// Linear search for value among the entry values, whose index picks the parallel summary:
		// a value equal to values[2] shows summaries[2]. A null value leaves index 0, the first
		// summary.
		while (value != null && index < values.length && !values[index].equals(value)) {
			index++;
		}

		this.startupAfterBoot.setSummary(summaries[index]);
	}

}
