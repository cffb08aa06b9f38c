package com.milerio.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Supported Android 2.0, 2.0.1, 2.1, 2.2, 2.3 Version
 */
@TargetApi(5)
public class DeviceV2x extends Device {

    /**
     * Computed once in the constructor. Later configuration changes are not reflected.
     */
    private int screenLayoutSize;


    /**
     * Supported Android 2.0, 2.0.1, 2.1, 2.2, 2.3 Version
     * @param context The application or activity context
     * @param androidVersion The important android version for the MVC part.
     */
    protected DeviceV2x(Context context, int androidVersion) {
        // super must run first: it assigns this.context, which findScreenLayoutSize reads. The ctx
        // argument is not used there.
        super(context, androidVersion);
        /* The size class is determined once, at creation time */
        this.screenLayoutSize = findScreenLayoutSize(context);
    }

    // -----------------------------
    // SCREEN SIZE
    // -----------------------------

    /**
     * @param ctx Context
     * @return Returns the screen Layout Size (Normal, Large, ...) from resource
     */
    protected int findScreenLayoutSize(Context ctx) {
        // Only the low bits matter because every tested constant is at most 4. Testing largest
        // first is required, because LARGE (3) contains the bits of NORMAL (2) and SMALL (1). For
        // size bits 3, the XLARGE test gives 4&3=0 and fails, then LARGE gives 3&3=3 and matches.
        // For size bits 2, NORMAL is the first to match.
        final int fSize = this.context.getResources().getConfiguration().screenLayout;
        final int[] LAYOUT_SIZES = { Configuration.SCREENLAYOUT_SIZE_XLARGE, Configuration.SCREENLAYOUT_SIZE_LARGE, Configuration.SCREENLAYOUT_SIZE_NORMAL,
                Configuration.SCREENLAYOUT_SIZE_SMALL };
        for (final int nSize : LAYOUT_SIZES) {
            if ((fSize & nSize) == nSize)
                return nSize;
        } // for
        // 0 equals SCREENLAYOUT_SIZE_UNDEFINED.
        return 0;
    }

    /**
     * Note: Returned in Android correspondence style.
     * @return Constants for screen size, or 0 when undefined
     */
    @Override
    public int getScreenLayoutSize() {
        return this.screenLayoutSize;
    }

    // -----------------------------
    // Android ID
    // -----------------------------

    /**
     * @return The serial number of a Samsung device (system property "ril.serialnumber"), or null.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static String getSerialNumber_Samsung() {
        String serial = null;

        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // Static method invoked by reflection, so the receiver argument is ignored. The ""
            // default means an unset property yields an empty string, while a reflection failure
            // leaves null; callers must treat both as "no serial".
            serial = (String) (get.invoke(c, "ril.serialnumber", ""));
        } catch (Exception ignored) {
            // nothing, serial stays null;
        } // try
        return serial;
    } // getSerialNumber_Samsung



    /**
     * Note: Only Implemented for Android 2.3 and later. Below that the method falls back
     * to the implementation of the super class.
     * @param bAsUrl False simply returns the serial number
     * @return Returns the device serial number. It tries the Samsung serial first and then Build.SERIAL;
     * when no serial was found then the method will call super to return the Android ID
     */
    @Override
    @SuppressLint("NewApi")
    public String getSerialNumber(boolean bAsUrl) {
        String sSerial = null;

        // Starting From Android 2.3
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // Below API 9 (GINGERBREAD) this returns the Android ID from Device, unprefixed. The
            // check uses Build.VERSION.SDK_INT directly, not the androidVersion passed to the
            // constructor.
            sSerial = super.getSerialNumber(bAsUrl);
        } else {
            // Samsung get it via its android.os.SystemProperties (ril.serialnumber)
            sSerial = getSerialNumber_Samsung();

            // If serial is not vailable / null or empty just try it via android.os.Build
            // Other wise pass the serial whcih comes from samsung
            if (sSerial == null || sSerial.isEmpty()) {
                // Build.SERIAL is only read from API 9 on, which the branch guarantees.
                sSerial = Build.SERIAL;
            }

            // If the serial numer from samsung or the fallback
            // (Build.SERIAL) is still null. Use the Id of android
            if ((sSerial == null) || (sSerial.isEmpty())) {
                // The serial couldn't be obtained from Android:
                // the android Id is returned
                sSerial = super.getSerialNumber(bAsUrl);
            } else {
                // The serial is available need to be replaced with SERIAL://
                if (bAsUrl) {
                    sSerial = "SERIAL://" + sSerial;
                }
            } // new else
        } // if else

        return sSerial;
    } // getSerialNumber

}
