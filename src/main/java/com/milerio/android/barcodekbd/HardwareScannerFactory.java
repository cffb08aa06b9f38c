package com.milerio.android.barcodekbd;

import android.content.Context;

public class HardwareScannerFactory {
    /**
     * Kept null; HardwareScannerGladius5 logs only when TAG is non-null, so its info logging stays
     * off.
     */
    protected static final String TAG = null;

    public static final String NONE = "NONE";

    /**
     * Creates the right {@link HardwareScanner} instance based on name
     *
     * @param ctx the application context
     * @param name the scanner name see e.g. {@link HardwareScannerGladius5#NAME}
     * @return the instance can be null
     */
    public static HardwareScanner createInstance(Context ctx, String name) {
        HardwareScanner res = null;

        // A null or unknown name yields null, and so does a failed Gladius 5 initialisation.
        if (name != null) {
            if (name.equals(HardwareScannerGladius5.NAME)) {
                res = HardwareScannerGladius5.createInstance(ctx);
            }
        }

        return res;
    }

    public static boolean isNameEquals(HardwareScanner hs, String name) {
        // A null scanner or a null name never counts as equal.
        return hs != null && name != null ? hs.getName().equals(name) : false;
    }

    private HardwareScannerFactory() {
        // Static factory class
    }
}
