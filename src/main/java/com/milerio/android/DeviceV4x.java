package com.milerio.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * Supported Android 4.0, 4.1, 4.2, 4.3, 4.4, 4.4 WATCH Version
 */
@TargetApi(14)
public class DeviceV4x extends DeviceV3x {


    /**
     * Supported Android 4.0, 4.1, 4.2, 4.3, 4.4, 4.4 WATCH Version
     * @param context The application or activity context
     * @param androidVersion The important android version for the MVC part.
     */
    protected DeviceV4x(Context context, int androidVersion) {
        super(context, androidVersion);
    }

    /**
     * Display.getSize fills the given Point in place, replacing the getWidth()/getHeight() pair
     * used by Device.
     */
    @Override
    public Point getDisplaySize() {
        Point size = new Point();
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        // The Point is filled here; it is (0,0) until this call.
        display.getSize(size);
        return size;
    }
}
