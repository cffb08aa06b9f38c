/*
 * Preference screen whose content comes from the camera_scanner_internal_activity XML resource;
 * when the base class calls initialize, a ZxingConfiguration built with its camera flag set to
 * false binds itself to that screen.
 */
package com.milerio.zxing.client.android.activity;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.google.zxing.client.android.R;
import com.milerio.android.activity.CommonPreferences;
import com.milerio.zxing.client.android.ZxingConfiguration;

/**
 * Preference screen for the internal camera scanner.
 */
public class CameraScannerInternalActivity extends CommonPreferences {
    /**
     * Main Constructor
     */
    public CameraScannerInternalActivity() {
        super(R.xml.camera_scanner_internal_activity);
    }

    @Override
    protected void initialize(final Bundle paramsSavedInstance, final PreferenceScreen paramsPreference) {
        // The false argument is passed as is to createWithCameras, and no reference to the
        // configuration is kept after it binds to the screen.
        ZxingConfiguration cfg = ZxingConfiguration.createWithCameras(this, false);

        cfg.setPreferenceScreen(paramsPreference);
    }
}
