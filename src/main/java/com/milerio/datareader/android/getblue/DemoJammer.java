/*
 * Shows nag dialogs through the owning activity's managed dialogs. isDialogShown asks RandomDemo
 * whether to interrupt; if so, it shows either a waiting dialog, which opens the buy dialog after
 * a fixed delay, or the buy dialog directly. onPrepareDialog and onDismiss keep the shown flag, so
 * the activity must pass its onCreateDialog and onPrepareDialog calls on to this object.
 */
package com.milerio.datareader.android.getblue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import com.milerio.android.TApplication;
import com.milerio.android.commons.FullVersionInstaller;
import com.milerio.android.commons.MessageBox;
import com.milerio.android.commons.ProgressTask;
import com.milerio.license.RandomDemo;

/** Provide a demo timer to force the user to buy the full version. */
public class DemoJammer implements DialogInterface.OnDismissListener {

  /**
   * Dialog ids for Activity.showDialog; they must differ from the activity's own dialog ids.
   */
  private static final int DLG_DEMO_PROGRESS = 99000001;
  private static final int DLG_DEMO_BUY = 99000002;

  /**
   * Seconds the progress dialog stays up; the value is multiplied by 1000 for Thread.sleep.
   */
  private static final int DEMO_WAIT_TIME = 4;

  private Activity activity;
  private FullVersionInstaller installer;
  private RandomDemo randomDemo;
  private int firstDialogId;
  private boolean isDialogShown;
  private OnContinueListener listener;
  private long licenseExpiration;

  public DemoJammer(Activity activity, int marketUrlResId) {
    this(activity, marketUrlResId, null);
  }

  public DemoJammer(Activity activity, int marketUrlResId, OnContinueListener listener) {
    TApplication application = (TApplication) activity.getApplication();
    this.randomDemo = new RandomDemo(7, 15, -1L, false);
    this.listener = listener;
    this.activity = activity;
    this.installer = new FullVersionInstaller(activity, marketUrlResId);
    // 0 marks a demo install and -1 a full one. hasLicenseExpiration treats any value from 0
    // upward as having an expiration.
    this.licenseExpiration = application.isDemo() ? 0 : -1;
    this.isDialogShown = false;
    this.firstDialogId = DLG_DEMO_PROGRESS;
  }

  public void setDialogProgressEnabled(boolean res) {
    firstDialogId = res ? DLG_DEMO_PROGRESS : DLG_DEMO_BUY;
  }

  public boolean hasLicenseExpiration() {
    return licenseExpiration >= 0;
  }

  public long getLicenseExpiration() {
    return licenseExpiration;
  }

  public void setLicenseExpiration(long licenseExpiration) {
    this.licenseExpiration = licenseExpiration;
    randomDemo.setExpirationDate(licenseExpiration);
  }

  /**
   * Check the license expiration. if the license is no more valid, then show dialogDemoJammer to the user. This call
   * synchronously showDialog().
   * 
   * @return True if the application run in demo mode (show the dialog).
   */
  public boolean isDialogShown() {
    boolean res = true;
    // Returns false without showing anything in four cases: a dialog is already up,
    // randomDemo.next() returns true, the activity is finishing, or its window is not active. The
    // window check keeps dialogs from appearing over an activity that is not in front.
    if (isDialogShown || randomDemo.next() || activity.isFinishing() || !activity.getWindow().isActive()) {
      res = false;
    } else {
      try {
        activity.showDialog(firstDialogId);
      } catch (Throwable t) {
        Log.w("GetBlue Demo", "Error while showing dialog", t);
        res = false;
      }
    }
    return res;
  }

  public void setDialogClosed() {
    this.isDialogShown = false;
  }

  public Dialog onCreateDialog(int dialogId) {
    AlertDialog ad;

    switch (dialogId) {
    case DLG_DEMO_PROGRESS:
      ProgressTask task = new ProgressTask(activity, new ProgressDemoTask());
      task.setTitle(R.string.demo_jammer_progress_title);
      task.setMessage(R.string.demo_jammer_progress_msg);
      ad = task;
      break;

    case DLG_DEMO_BUY:
      // The dialog is not cancelable, so the user must pick continue or buy; the buy button is
      // handled by the installer.
      ad = new AlertDialog.Builder(activity).setTitle(MessageBox.getTitle(activity))
          .setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.demo_jammer_demo).setCancelable(false)
          .setPositiveButton(R.string.demo_jammer_demo_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (listener != null) {
                listener.onContinue();
              }
            }
          }).setNeutralButton(R.string.demo_jammer_demo_buy, installer).create();
      // Only the buy dialog clears the flag on dismiss, since the progress dialog leads into it.
      // setDialogClosed lets callers reset the flag in other cases.
      ad.setOnDismissListener(this);
      break;

    default:
      ad = null;
      break;
    }
    return ad;
  }

  public void onPrepareDialog(int dialogId, Dialog dialog) {
    switch (dialogId) {
    case DLG_DEMO_PROGRESS:
    case DLG_DEMO_BUY:
      // The flag is set here rather than in isDialogShown because the activity calls
      // onPrepareDialog each time a managed dialog is shown, including when an already created one
      // is reused.
      isDialogShown = true;
      break;
    }
  }

  public void onDismiss(DialogInterface dialog) {
    isDialogShown = false;
  }

  private class ProgressDemoTask implements ProgressTask.TaskCore {
    /**
     * This runs as the ProgressTask's work; runPost then opens the buy dialog.
     */
    public void run() throws Exception {
      Thread.sleep(DEMO_WAIT_TIME * 1000);
    }

    public void runPost() {
      activity.showDialog(DLG_DEMO_BUY);
    }
  }

  public interface OnContinueListener {
    public void onContinue();
  }
}
