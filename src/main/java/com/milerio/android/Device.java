package com.milerio.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

/**
 * This device class is used for managing androids API for MVC architecture of classic applications.
 * This class acts as an interface for accessing and detecting Android devices.
 */
public abstract class Device {

    /** The main context (Application, Activity) */
    protected Context context;

    /** Android version int value for ANDROID_CUPCAKE: 3 */
    public static final int ANDROID_CUPCAKE = 3;

    /** Android version int value for ANDROID_DONUT: 4 */
    public static final int ANDROID_DONUT = 4;

    /** Android version int value for ANDROID_ECLAIR: 5 */
    public static final int ANDROID_ECLAIR = 5;

    /** Android version int value for ANDROID_ECLAIR_0_1: 6 */
    public static final int ANDROID_ECLAIR_0_1 = 6;

    /** Android version int value for ANDROID_ECLAIR_MR1: 7 */
    public static final int ANDROID_ECLAIR_MR1 = 7;

    /** Android version int value for ANDROID_FROYO: 8 */
    public static final int ANDROID_FROYO = 8;

    /** Android version int value for ANDROID_GINGERBREAD: 9 */
    public static final int ANDROID_GINGERBREAD = 9;

    /** Android version int value for ANDROID_GINGERBREAD_MR1: 10 */
    public static final int ANDROID_GINGERBREAD_MR1 = 10;

    /** Android version int value for ANDROID_HONEYCOMB: 11 */
    public static final int ANDROID_HONEYCOMB = 11;

    /** Android version int value for ANDROID_HONEYCOMB_MR1: 12 */
    public static final int ANDROID_HONEYCOMB_MR1 = 12;

    /** Android version int value for ANDROID_HONEYCOMB_MR2: 13 */
    public static final int ANDROID_HONEYCOMB_MR2 = 13;

    /** Android version int value for ANDROID_ICE_CREAM_SANDWICH: 14 */
    public static final int ANDROID_ICE_CREAM_SANDWICH = 14;

    /** Android version int value for ANDROID_ICE_CREAM_SANDWICH_MR1: 15 */
    public static final int ANDROID_ICE_CREAM_SANDWICH_MR1 = 15;

    /** Android version int value for ANDROID_JELLY_BEAN: 16 */
    public static final int ANDROID_JELLY_BEAN = 16;

    /** Android version int value for ANDROID_JELLY_BEAN_MR1: 17 */
    public static final int ANDROID_JELLY_BEAN_MR1 = 17;

    /** Android version int value for ANDROID_JELLY_BEAN_MR2: 18 */
    public static final int ANDROID_JELLY_BEAN_MR2 = 18;

    /** Android version int value for ANDROID_KITKAT: 19 */
    public static final int ANDROID_KITKAT = 19;

    /** Android version int value for ANDROID_KITKAT_WATCH: 20 */
    public static final int ANDROID_KITKAT_WATCH = 20;

    /** Android version int value for ANDROID_LOLLIPOP: 21 */
    public static final int ANDROID_LOLLIPOP = 21;

    /** Android version int value for ANDROID_LOLLIPOP_MR1: 22 */
    public static final int ANDROID_LOLLIPOP_MR1 = 22;

    /** Interface value for SCREENLAYOUT_SIZE_UNDEFINED: 0 */
    public static final int SCREENLAYOUT_SIZE_UNDEFINED = 0;

    /** Interface value for SCREENLAYOUT_SIZE_SMALL: 1 */
    public static final int SCREENLAYOUT_SIZE_SMALL = 1;

    /** Interface value for SCREENLAYOUT_SIZE_NORMAL: 2 */
    public static final int SCREENLAYOUT_SIZE_NORMAL = 2;

    /** Interface value for SCREENLAYOUT_SIZE_LARGE: 3 */
    public static final int SCREENLAYOUT_SIZE_LARGE = 3;

    /** Interface value for SCREENLAYOUT_SIZE_XLARGE: 4 */
    public static final int SCREENLAYOUT_SIZE_XLARGE = 4;

    private String deviceId = null;

    /**
     * Set once by DeviceFactory from the detected SDK level, and never changed afterwards.
     */
    private int androidVersion;

    public static final String ANDROID_EMULATOR = "Android Emulator";

    /**
     * Assigns the context before reading the Android ID, because getAndroidId() reads
     * this.context; swapping these lines would throw a NullPointerException.
     */
    protected Device(Context context, int androidVersion) {
        this.androidVersion = androidVersion;
        this.context = context;
        this.deviceId = getAndroidId();
        // Only a null ANDROID_ID is replaced by the ANDROID_EMULATOR label; an empty string is
        // kept as it is. After construction deviceId is never null.
        if (this.deviceId == null) {
            this.deviceId = ANDROID_EMULATOR;
        }
    }

    /**
     * Get the screen size layout from constants SCREENLAYOUT_SIZE_UNDEFINED,SCREENLAYOUT_SIZE_SMALL,SCREENLAYOUT_SIZE_NORMAL,SCREENLAYOUT_SIZE_LARGE,SCREENLAYOUT_SIZE_XLARGE
     * @return Return the screen size layout constant
     */
    public abstract int getScreenLayoutSize();

    /**
     * The android version which is running.
     * @return The number of the installed android version
     */
    public int getAndroidVersion() {
        return this.androidVersion;
    }

    /**
     * Get the size of the display
     * @return The size of the display
     */
    public Point getDisplaySize() {

        // Uses Display.getWidth()/getHeight(); DeviceV4x overrides this method to use
        // Display.getSize() instead.
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point(display.getWidth(), display.getHeight());
        return size;
    }

    /**
     * The android device ID
     * @return The android device ID
     */
    public String getId() {
        return this.deviceId;
    }

    /**
     * Settings.Secure.getString returns null when the setting is absent, which the constructor
     * maps to ANDROID_EMULATOR.
     */
    private String getAndroidId() {
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Get the android Device serial number.
     * Note: Override if special serial given.
     * @param bAsUrl Boolean if given serial number should be returned as url
     * @return Return device serial (by default the android ID)
     */
    public String getSerialNumber(boolean bAsUrl) {
        // The base implementation ignores bAsUrl and returns the Android ID with no URL prefix.
        // DeviceV2x overrides it to look for a hardware serial first.
        return getId();
    }

    /**
     * Get the devices IMEI number (need Phone state permission)
     * @param bAsUrl Boolean is given if serial should be returned as url
     * @return Return device imei
     */
    public String getImeiNumber(boolean bAsUrl) {
        // Stays null when READ_PHONE_STATE is not granted; the TelephonyManager is only queried
        // after the permission check.
        String sImei = null;
        final String permission = "android.permission.READ_PHONE_STATE";
        if (hasPermission(permission)) {
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            sImei = telephonyManager.getDeviceId();

            if (sImei != null && !sImei.isEmpty() && bAsUrl) {
                sImei = "IMEI://" + sImei;
            } // if
        } // if
        return sImei;
    }

    /**
     * Returns the IMEI or (when the IMEI is not available) the serial number
     * @param bAsUrl if 'true' the serial number is returned as Url else as code
     * @return the IMEI or (when the IMEI is not available) the serial number
     */
    public String getImeiOrSerialNumber(boolean bAsUrl) {
        // Try first the IMEI, and when not available take the device serial number
        String sImei = getImeiNumber(bAsUrl);
        // Both null (permission missing or no telephony) and empty count as unavailable. The
        // fallback is the possibly overridden getSerialNumber, so subclasses decide the second
        // source.
        if (sImei == null || sImei.isEmpty()) {
            sImei = getSerialNumber(bAsUrl);
        } // if

        return sImei;
    }

    /**
     * Check if emulator.
     * @return <code>True</code> when using an Emulator
     */
    public static boolean isEmulator() {
        // Matches Build.MODEL exactly against "sdk". This is independent of the ANDROID_EMULATOR
        // label used for a null Android ID, so the two checks can disagree.
        return "sdk".equals(Build.MODEL);
    } // isEmulator

    // -------------------------------
    // ORIENTATION
    // -------------------------------

    /**
     * Returns the orientation of the display
     * @return the current orientation
     */
    public int getOrientation() {
        // Returns the raw Configuration orientation constant, not one of the constants declared in
        // this class.
        return this.context.getResources().getConfiguration().orientation;
    }

    /**
     * Returns <c>true</c> when android is in landscape orientation
     * @return true if android is in landscape orientation
     */
    public boolean isLandscapeScreen() {
        return (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Returns <c>true</c> when android is in landscape orientation and the size class is minimum as escribed
     * @param minScreenLayout the minimum size
     * @return Returns <c>true</c> when android is in landscape orientation and the size class is minimum as escribed
     */
    public boolean isLandscapeScreen(int minScreenLayout) {
        // The numeric comparison relies on the size constants rising with size (SMALL 1, NORMAL 2,
        // LARGE 3, XLARGE 4). With minScreenLayout = SCREENLAYOUT_SIZE_LARGE, LARGE and XLARGE
        // screens in landscape return true. UNDEFINED (0) passes only when minScreenLayout is 0.
        return (getScreenLayoutSize() >= minScreenLayout) && isLandscapeScreen();
    }

    // -------------------------------
    // PERMISSIONS
    // -------------------------------

    /** Returns <c>true</c> if the specified permission is granted. */
    public static boolean hasPermission(Context ctx, String sPermission) {
        // checkCallingOrSelfPermission also accepts a permission held by the calling process
        // during an IPC, not only one held by this application.
        int nPermResult = ctx.checkCallingOrSelfPermission(sPermission);
        return nPermResult == PackageManager.PERMISSION_GRANTED;
    } // hasPermission

    /** Returns <c>true</c> if the specified permission is granted. */
    public boolean hasPermission(String sPermission) {
        return Device.hasPermission(this.context, sPermission);
    } // hasPermission

    // -------------------------------
    // HELPERS
    // -------------------------------

    /** Logs device detailed information */
    @SuppressLint("NewApi")
    public static void logDeviceInfo() {
        // Writes to standard output rather than through the application logger.
        // @SuppressLint("NewApi") silences the lint warnings for Build fields added in later API
        // levels.
        System.out.println(String.format("-------------- BOARD: %s", android.os.Build.BOARD));
        System.out.println(String.format("-------------- BOOTLOADER: %s", android.os.Build.BOOTLOADER));
        System.out.println(String.format("-------------- BRAND: %s", android.os.Build.BRAND));
        System.out.println(String.format("-------------- CPU_ABI: %s", android.os.Build.CPU_ABI));
        System.out.println(String.format("-------------- CPU_ABI2: %s", android.os.Build.CPU_ABI2));
        System.out.println(String.format("-------------- DEVICE: %s", android.os.Build.DEVICE));
        System.out.println(String.format("-------------- DISPLAY: %s", android.os.Build.DISPLAY));
        System.out.println(String.format("-------------- FINGERPRINT: %s", android.os.Build.FINGERPRINT));
        System.out.println(String.format("-------------- HARDWARE: %s", android.os.Build.HARDWARE));
        System.out.println(String.format("-------------- HOST: %s", android.os.Build.HOST));
        System.out.println(String.format("-------------- ID: %s", android.os.Build.ID));
        System.out.println(String.format("-------------- MANUFACTURER: %s", android.os.Build.MANUFACTURER));
        System.out.println(String.format("-------------- MODEL: %s", android.os.Build.MODEL));
        System.out.println(String.format("-------------- PRODUCT: %s", android.os.Build.PRODUCT));
        System.out.println(String.format("-------------- SERIAL: %s", android.os.Build.SERIAL));
        System.out.println(String.format("-------------- TAGS: %s", android.os.Build.TAGS));
        System.out.println(String.format("-------------- TIME: %s", android.os.Build.TIME));
        System.out.println(String.format("-------------- TYPE: %s", android.os.Build.TYPE));
        System.out.println(String.format("-------------- USER: %s", android.os.Build.USER));
    }

} // class Device
