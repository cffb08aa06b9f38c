/*
 * Turns on the action bar's up button for an activity, and handles up navigation by starting a
 * given activity class and finishing the current one. A static block picks one of two private
 * implementations once, when the class loads, by testing DeviceFactory.androidVersion against 11.
 * setup then delegates to that choice, so below 11 it does nothing.
 */
package com.milerio.android.util;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

import com.milerio.android.DeviceFactory;

public class Navigator {

    private static NavigatorImpl IMPL;

    static {
        // IMPL is set only here and never reassigned, so every later setup call uses this one
        // choice.
        if (DeviceFactory.androidVersion >= 11)
            IMPL = new NavigatorImplV11();
        else
            IMPL = new NavigatorImplBase();
    }

    private interface NavigatorImpl {
        void setDisplayHomeAsUpEnabled(Activity activity, boolean showHomeAsUp);
    }

    @SuppressLint("NewApi")
    private static class NavigatorImplV11 implements NavigatorImpl {
        public void setDisplayHomeAsUpEnabled(Activity activity,
                boolean showHomeAsUp) {
            ActionBar bar = activity.getActionBar();
            // Fails loudly for an activity without an action bar instead of skipping the setting.
            if (bar == null)
                throw new NullPointerException("No action bar available!");
            bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    private static class NavigatorImplBase implements NavigatorImpl {
        public void setDisplayHomeAsUpEnabled(Activity activity,
                boolean showHomeAsUp) {

        }
    }

    /**
     * Put this statement in your onCreate() method of every activity:
     * 
     * Navigator.setup(this)
     */
    public static void setup(Activity activity) {
        IMPL.setDisplayHomeAsUpEnabled(activity, true);
    }

    /**
     * Start the given activity, clearing the top of the current task, and
     * finish the current activity.
     */
    public static void navigateUpTo(Activity activity,
            Class<? extends Activity> home) {
        Intent upIntent = new Intent(activity, home);
        // CLEAR_TOP removes every activity above an existing home instance in the task instead of
        // stacking a new copy on top.
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
        activity.finish();
    }
}
