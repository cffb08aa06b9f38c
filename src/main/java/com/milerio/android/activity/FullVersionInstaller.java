/*
 * Builds and launches the intent that leads the user to the full version of the application. When
 * the application reports Google Play Billing as enabled, the intent opens the
 * GooglePlayBillingLicense activity in this package; otherwise it views a market URI read from a
 * string resource. As a dialog listener, any button click starts that intent.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;

/**
 * Open installer for full application version.
 */
public class FullVersionInstaller implements DialogInterface.OnClickListener {

    private Activity activity;

    public FullVersionInstaller(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The market resource given here is only read when billing is disabled.
        Intent intent = FullVersionInstaller.createIntent(activity, R.string.commons_full_version_market);
        activity.startActivity(intent);
    }

    public static Intent createIntent(Activity activity, int resIdMarketUri) {
        TApplication application = (TApplication) activity.getApplication();
        return createIntent(activity, resIdMarketUri, application.isGooglePlayBillingEnabled());
    }

    public static Intent createIntent(Context context, int resIdMarketUri, boolean isGooglePlayBillingEnabled) {
        Intent intent;
        if (isGooglePlayBillingEnabled) {
            intent = new Intent(context, GooglePlayBillingLicense.class);
        } else {
            Uri marketUri = Uri.parse(context.getString(resIdMarketUri));
            intent = new Intent(Intent.ACTION_VIEW, marketUri);
        }
        return intent;
    }
}
