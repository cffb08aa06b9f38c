package com.milerio.android;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;

/**
 * Device factory used for createing an Android device.
 * @see Device
 */
public class DeviceFactory {

    /** The android version. */
    public static final int androidVersion;
    static {
        // 3 (ANDROID_CUPCAKE) is the assumed level when Build.VERSION.SDK_INT cannot be read.
        int version_ = 3;
        try {
            // SDK_INT is read by reflection, so this class still loads on platform versions that
            // lack the field.
            final Field SDK_INT = Build.VERSION.class.getDeclaredField("SDK_INT");
            version_ = SDK_INT.getInt(null);
        }
        catch (final NoSuchFieldException nsfe) {
            // No SDK_INT field: keep the default version
        }
        catch (final Throwable t) {
            // Bad news ...
            TApplication.error("Error while detecting the android SDK", t);
            // Any other failure falls back to the same default after logging.
            version_ = 3;
        }
        androidVersion = version_;
    }


    /**
     * Get the created android device.
     * Also here the "Version" switch is placed.
     * @param context The application context associated to.
     * @return Device A instance of the device.
     */
    public static Device getDevice(Context context) {

        Device device;
        // The ranges are: below 5 gives V1x, 5–10 gives V2x, 11–13 gives V3x, 14–20 gives V4x, and
        // 21 or higher gives V5x. For example, SDK 19 yields a DeviceV4x. Each call returns a new
        // instance.
        if (DeviceFactory.androidVersion < 5) {
            device = new DeviceV1x(context, DeviceFactory.androidVersion);

        } else if (DeviceFactory.androidVersion < 11) {
            device = new DeviceV2x(context, DeviceFactory.androidVersion);

        } else if (DeviceFactory.androidVersion < 14) {
            device = new DeviceV3x(context, DeviceFactory.androidVersion);

        } else if (DeviceFactory.androidVersion < 21) {
            device = new DeviceV4x(context, DeviceFactory.androidVersion);

        } else {
            device = new DeviceV5x(context, DeviceFactory.androidVersion);
        } // else if else if else if

        return device;
    }

} // class DeviceFactory
