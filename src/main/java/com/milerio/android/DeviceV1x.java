package com.milerio.android;

import android.content.Context;

/**
 * Supported Android 1.0, 1.1, 1.5, 1.6 Version
 */
public class DeviceV1x extends Device {

    /**
     * Supported Android 1.0, 1.1, 1.5, 1.6 Version
     * @param context The application or activity context
     * @param androidVersion The important android version for the MVC part.
     */
    protected DeviceV1x(Context context, int androidVersion) {
        // Only getScreenLayoutSize differs from Device. It reports SCREENLAYOUT_SIZE_SMALL for
        // every device, so isLandscapeScreen(min) can be true only for min up to 1.
        super(context, androidVersion);
    }

    /**
     * Get the size and orientation of the screen size.
     * Note: Constant is returned for these versions.
     * @return Return a constant from SCREENLAYOUT_SIZE_SMALL.
     */
    @Override
    public int getScreenLayoutSize() {
        // Note: Short screen detection is not possible here!
        // All devices have a short size
        return SCREENLAYOUT_SIZE_SMALL;
    }
}
