package com.milerio.android;

import android.annotation.TargetApi;
import android.content.Context;

/**
 * Supported Android 5.0 Version and later
 */
@TargetApi(21)
public class DeviceV5x extends DeviceV4x {


    /**
     * Supported Android 5.0 Version and later
     * @param context The application or activity context
     * @param androidVersion The important android version for the MVC part.
     */
    public DeviceV5x(Context context, int androidVersion) {
        // Adds no behaviour. Unlike the other versions this constructor is public, so it can be
        // created outside the factory.
        super(context, androidVersion);
    }
}
