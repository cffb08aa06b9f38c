package com.milerio.android;

import android.annotation.TargetApi;
import android.content.Context;

/**
 * Supported Android 3.0, 3.1, 3.2 Version
 */
@TargetApi(11)
public class DeviceV3x extends DeviceV2x {

    /**
     * Supported Android 3.0, 3.1, 3.2 Version
     * @param context The application or activity context
     * @param androidVersion The important android version for the MVC part.
     */
    protected DeviceV3x(Context context, int androidVersion) {
        // Adds no behaviour; it only gives the factory a distinct type for SDK 11–13.
        super(context, androidVersion);
    }

}
