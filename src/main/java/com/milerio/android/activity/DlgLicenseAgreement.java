/*
 * Shows a one-time agreement dialog built from the bundled agreement.html asset. The dialog can't
 * be cancelled, so the user must press a button: agreeing stores the current time in the default
 * shared preferences, and declining finishes the calling activity.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.milerio.android.commons.R;
import com.milerio.android.view.AssetWebView;

/**
 * Dialog to agree the EULA
 */
public class DlgLicenseAgreement {

  private static final String KEY_AGREEMENT = "MILERIO.agreement";

  /**
   * Shows license agreement dialog
   * @return true if dialog was shown, false if already agreed before
   */
  public static boolean showDialog(Activity activity) {

    boolean shown = false;

    SharedPreferences props = PreferenceManager.getDefaultSharedPreferences(activity);
    // A missing key reads as -1, so the dialog appears both when the user has never agreed and
    // when the stored time is zero or negative.
    if ( props.getLong(KEY_AGREEMENT, -1)<=0 ){

        // Show EULA and a "Yes, I agree"-Button!
        AssetWebView content = new AssetWebView(activity);
        content.loadFromAsset("agreement.html", "en");
     
        new AlertDialog.Builder(activity)
        .setTitle(R.string.commons_agreement_title)
        .setView(content)
        .setCancelable(false)
        .setPositiveButton(R.string.commons_agreement_btn_agree, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            
            // Store the "accept" decision (with timestamp!)
            SharedPreferences.Editor editor = props.edit();
            // A positive timestamp makes later calls skip the dialog.
            editor.putLong(KEY_AGREEMENT, System.currentTimeMillis());
            editor.apply();
          }
        })
        .setNegativeButton(R.string.commons_agreement_btn_decline, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            activity.finish();          
          }
        } )
        .show();
        
        // This is set as soon as the dialog is shown, before the user has chosen.
        shown = true;
    }

    return shown;
  }
}
