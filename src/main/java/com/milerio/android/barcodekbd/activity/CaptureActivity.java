/*
 * Runs the keyboard's camera scan on top of CaptureSkeletonActivity and its delegate. onCreate
 * reads the demo and wait-time extras. onResume and surfaceCreated both try to start the scanner,
 * and the showDemo flag holds back every start until Continue is chosen. The demo path is a
 * progress dialog, a sleep, then the Continue/Buy dialog, whose buttons come back to onClick. A
 * read result beeps, goes to CameraKeyboard as a barcode event and ends the activity.
 */
package com.milerio.android.barcodekbd.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.Result;
import com.google.zxing.client.android.ViewfinderView;
import com.milerio.android.TApplication;
import com.milerio.android.activity.FullVersionInstaller;
import com.milerio.android.barcodekbd.CameraKeyboard;
import com.milerio.android.barcodekbd.R;
import com.milerio.zxing.client.android.ZxingConfiguration;
import com.milerio.zxing.client.android.activity.CaptureSkeletonActivity;

/**
 * Internal camera scanner of the keyboard (landscape). With the "demo" extra the demo wait and the
 * Continue/Buy dialog come first, as in {@link AbstractBarcodeScannerActivity}. The text read is
 * sent to the keyboard and the activity finishes; batch mode starts it again from the keyboard.
 */
public class CaptureActivity extends CaptureSkeletonActivity
    implements SurfaceHolder.Callback, DialogInterface.OnClickListener {

    /**
     * Must differ from DemoJammerActivity.DLG_DEMO_BUY, because both are case labels of the one
     * switch in onCreateDialog.
     */
    private static final int DLG_DEMO_PROGRESS = 1;

    /** true until the demo has been accepted; nothing is scanned before. */
    private boolean showDemo;

    /**
     * Seconds of the demo wait, taken from the extra or DemoJammerActivity.DEMO_WAIT_TIME. The
     * task multiplies it by 1000, so 10 gives a 10000 ms sleep.
     */
    private int waitTimeSec;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.capture);

        // Flash, beep and autofocus go to the keys the camera and beep managers read.
        ZxingConfiguration.getInstance(this).updateZxingPreferences();

        final Bundle b = getIntent().getExtras();
        // Without extras there is no demo, and the scanner may start at once.
        showDemo = b != null && b.getBoolean(AbstractBarcodeScannerActivity.PARAM_SHOW_DEMO, false);
        waitTimeSec = b != null ? b.getInt(DemoJammerActivity.PARAM_WAITTIME, DemoJammerActivity.DEMO_WAIT_TIME)
            : DemoJammerActivity.DEMO_WAIT_TIME;
        if (showDemo) {
            // The progress dialog only starts the wait; the scanner stays off because showDemo is
            // still true.
            showDialog(DLG_DEMO_PROGRESS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing while the demo is pending. Otherwise it starts the scanner again after each
        // pause.
        startScanning();
        // Paired with removeCallback in onPause, so surface events reach this activity only while
        // it is resumed.
        findSurfaceView().getHolder().addCallback(this);
    }

    @Override
    public void onPause() {
        findSurfaceView().getHolder().removeCallback(this);
        super.onPause();
    }

    private void startScanning() {
        if (!showDemo) {
            getCaptureSkeletonDelegate().startScanner(0l);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The delegate opens the camera first; it ignores a second call for the same surface.
        getCaptureSkeletonDelegate().surfaceCreated(holder);
        // Covers a surface that appears after onResume: the scanner starts once the delegate has
        // the surface.
        startScanning();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * showDialog calls this only the first time it sees an id and reuses the dialog after that, so
     * each dialog is built once per activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        TApplication app = (TApplication) getApplication();
        switch (id) {
        case DLG_DEMO_PROGRESS:
            ProgressTask pd = new ProgressTask(this, new ProgressTask.TaskCore() {
                public void run() throws Exception {
                    // Sleeps for the whole demo wait; runPost then opens the Continue/Buy dialog.
                    Thread.sleep(waitTimeSec * 1000);
                }

                public void runPost() {
                    showDialog(DemoJammerActivity.DLG_DEMO_BUY);
                }
            });
            pd.setTitle(getString(R.string.barcode_scanner_progress_title));
            pd.setMessage(getString(R.string.barcode_scanner_progress_msg, app.getTitle()));
            // Not cancelable, so Back cannot skip the wait.
            pd.setCancelable(false);
            dlg = pd;
            break;

        case DemoJammerActivity.DLG_DEMO_BUY:
            // Not cancelable, so the only way on is Continue or Buy; both buttons go to onClick of
            // this activity.
            dlg = new AlertDialog.Builder(this).setTitle(app.getTitle())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.barcode_scanner_demo)
                .setCancelable(false)
                .setPositiveButton(R.string.barcode_scanner_demo_continue, this)
                .setNeutralButton(R.string.barcode_scanner_demo_buy, this)
                .create();
            break;

        // An unknown id gives null, so no dialog is shown.
        default:
            break;
        }
        return dlg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DemoJammerActivity.BUTTON_DEMO_CONTINUE) {
            // Clearing the flag first lets startScanning actually start the scanner.
            showDemo = false;
            startScanning();
        }
        else if (which == DemoJammerActivity.BUTTON_BUY_FULL) {
            // The installer handles the purchase; this scanner closes without scanning.
            new FullVersionInstaller(this).onClick(dialog, which);
            finish();
        }
    }

    @Override
    public ViewfinderView findViewfinderView() {
        return (ViewfinderView) findViewById(R.id.viewfinder_view);
    }

    @Override
    public SurfaceView findSurfaceView() {
        return (SurfaceView) findViewById(R.id.preview_view);
    }

    @Override
    public void onScannerRestarted() {
    }

    @Override
    public void onScannerRead(Result rawResult, Bitmap barcode) {
        // Beeps before the text is sent and the activity finishes, so every read is heard.
        getCaptureSkeletonDelegate().getBeepManager().playBeepSound();
        CameraKeyboard.BarcodeScannerIntentFilter.sendBarCodeEvent(this, rawResult.getText(), false);
        finish();
    }
}
