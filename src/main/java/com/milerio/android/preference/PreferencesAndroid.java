/*
 * Adds no behaviour to PreferencesSerializationHelper; both constructors defer to it.
 */
package com.milerio.android.preference;

import android.content.SharedPreferences;

public class PreferencesAndroid extends PreferencesSerializationHelper
	{
		public PreferencesAndroid()
			{
			}

		public PreferencesAndroid(SharedPreferences p)
			{
				super(p);
			}
	}
