package com.milerio.android.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * A power WakeLock. The typical use is to have this object in your activity and
 * use acquirePartial() to keep the CPU running, or acquire() with the desired
 * level and flags.
 * Always call release() in your onPause()
 * 
 */
public class WakeLocker {

    private PowerManager.WakeLock wakeLock;

    /** Acquire a wake lock with the given level and flags, releasing any previous one */
    public void acquire(Context context, int levelAndFlags, String sTag) {
        // Only one lock is held at a time; the previous one is released before a new one is taken.
        if (wakeLock != null)
            wakeLock.release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(levelAndFlags, sTag);
        wakeLock.acquire();
    }

    /** Acquire partial wake lock */
    public void acquirePartial(Context context, String sTag) {
        acquire(context, PowerManager.PARTIAL_WAKE_LOCK, sTag);
    }

    public void release() {
        if (wakeLock != null)
            wakeLock.release();
        // Cleared so a repeated release() does nothing.
        wakeLock = null;
    }
}
