/*
 * Drives a ZXing camera scan for a host activity: it opens the camera once the preview surface
 * exists, builds a SimpleDecodeHandler around a MultiFormatReader configured from
 * ZxingConfiguration, and reports each decoded barcode to the CaptureSkeletonInterface listener.
 * The host must forward onCreate, onResume, onPause, onDestroy and configuration changes. onResume
 * creates a fresh CameraManager and reads the configuration, and initCamera depends on both.
 * Scanning never begins on its own: startScanner must be called once the camera is initialized,
 * because the handler stays null until then, and start and stop act only on a live handler.
 */
package com.milerio.zxing.client.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.ViewfinderResultPointCallback;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;
import com.milerio.zxing.client.android.ZxingConfiguration;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * This delegate allows to integrate the barcode / datamatrix functionalities based on ZXing open source project (<a
 * href="http://code.google.com/p/zxing/">http://code.google.com/p/zxing/</a>).
 *
 * @see CaptureSkeletonInterface
 */
public class CaptureSkeletonDelegate implements SurfaceHolder.Callback, SimpleDecodeHandler.OnBarcodeListener {
    private Activity m_activity;
    private CaptureSkeletonInterface m_listener;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether onResume can initialize
     * the camera directly or must wait for the surface callback.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private CameraManager cameraManager;
    /**
     * Non-null only after initCamera has succeeded in the current foreground period; onResume and
     * onPause clear it, so startScanner and stopScanner do nothing while it is null.
     */
    private SimpleDecodeHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * Set by startScanner and stopScanner; onConfigurationChanged reads it to restart scanning
     * after rebuilding the camera.
     */
    private boolean isScanning;
    protected boolean inForeground = false;
    private ZxingConfiguration configuration;

    protected Collection<BarcodeFormat> decodeFormats;
    protected String characterSet;
    /**
     * Cached Configuration orientation; 0 means unset and makes isOrientationLandscape read it
     * again from the resources.
     */
    private int orientation = 0;

    /**
     * Main constructor.
     *
     * @param paramsActivity
     *            The related Activity
     * @param paramsListener
     *            The associated listener
     */
    public CaptureSkeletonDelegate(final Activity paramsActivity, final CaptureSkeletonInterface paramsListener) {
        this.m_activity = paramsActivity;
        this.m_listener = paramsListener;
    }

    public void onCreate() {
        m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hasSurface = false;
        inactivityTimer = new InactivityTimer(m_activity);
        // Created on demand by getBeepManager; onResume refreshes its preferences only once it
        // exists.
        beepManager = null;

        orientation = m_activity.getResources().getConfiguration().orientation;
    }

    public void onConfigurationChanged(final Configuration paramsNewConfig) {
        if (inForeground) {
            // Store scanner status.
            boolean scanner = isScanning;

            // onPause stops the scanner and clears the cached orientation, so this pause/resume
            // pair rebuilds CameraManager for the new orientation, and the saved flag restarts
            // scanning afterwards.
            onPause();
            onResume();

            if (scanner) {
                startScanner(0l);
            }
        }
    }

    public void onResume() {
        // inForeground gates onConfigurationChanged. The new CameraManager takes its landscape
        // flag from isOrientationLandscape, so a rotation takes effect only through a pause/resume
        // cycle.
        inForeground = true;
        // CameraManager is created here, not in onCreate().
        cameraManager = new CameraManager(m_activity.getApplication(), isOrientationLandscape());

        viewfinderView = m_listener.findViewfinderView();
        viewfinderView.setCameraManager(cameraManager);
        viewfinderView.setVisibility(View.VISIBLE);

        // Cleared so that initCamera, run below or later from surfaceCreated, builds a new decode
        // handler bound to the new CameraManager.
        handler = null;

        SurfaceView surfaceView = m_listener.findSurfaceView();
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                // Prior to Honeycomb, a push surface type was required.
                setSurfaceHolderType_BeforeV11(surfaceHolder);
            }
        }

        if (beepManager != null) {
            beepManager.updatePrefs();
        }
        inactivityTimer.onResume();

        // The default charset and enabled barcode formats read here become the decoding hints the
        // next time initCamera builds a handler.
        configuration = ZxingConfiguration.getInstance(m_activity);
        characterSet = configuration.getDefaultCharSetName();
        decodeFormats = configuration.getBarcodeFormats();
    }

    public void onPause() {
        inForeground = false;

        // Stopping first moves the handler to STOPPED, so any queued frame or focus messages are
        // ignored and the preview stops before the driver is closed.
        stopScanner();
        handler = null;

        inactivityTimer.onPause();
        cameraManager.closeDriver();
        // The callback is removed only when no surface was created; with a live surface it stays
        // registered, and the next onResume takes the hasSurface branch instead of adding it
        // again.
        if (!hasSurface) {
            SurfaceView surfaceView = m_listener.findSurfaceView();
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        // Reset to allow re-orientate screen
        orientation = 0;
    }

    public void onDestroy() {
        inactivityTimer.shutdown();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the focus and camera keys consumes them, so the activity's default
        // handling never sees them.
        return keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The hasSurface guard keeps a repeated surfaceCreated from opening the camera a second
        // time.
        if (holder != null && !hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not released here; onPause closes the driver.
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    /**
     * A valid barcode has been found, so give an indication of success and show the results.
     *
     * @param result
     *            The contents of the barcode.
     * @param barcode
     *            The barcode image.
     */
    @Override
    public void onBarcodeScanned(Result result, Bitmap barcode) {
        // By this point decode has already switched the handler to DONE, so no more frames are
        // requested until startScanner runs again.
        inactivityTimer.onActivity();
        m_listener.onScannerRead(result, barcode);
    }

    protected void setSurfaceHolderType_BeforeV11(SurfaceHolder holder) {
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Opens the camera on the surface and builds the decode handler at most once per foreground
     * period; the handler's constructor starts the preview, but decoding waits for startScanner.
     * Any Throwable, not only an I/O error, is logged and answered with an error dialog.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // Open and initialize the camera
            cameraManager.openDriver(surfaceHolder);

            if (handler == null) {
                Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
                // A null or empty format list is replaced by the configured formats before it
                // becomes the POSSIBLE_FORMATS hint.
                if (decodeFormats == null || decodeFormats.isEmpty()) {
                    decodeFormats = configuration.getBarcodeFormats();
                }
                hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
                // EnumMap accepts null values, so this registers the ASSUME_GS1 key without a
                // value.
                hints.put(DecodeHintType.ASSUME_GS1, null);
                if (characterSet != null) {
                    hints.put(DecodeHintType.CHARACTER_SET, characterSet);
                }
                // The callback passes candidate result points found during decoding to the
                // viewfinder so it can draw them.
                ViewfinderResultPointCallback resultPointCallback = new ViewfinderResultPointCallback(m_listener
                        .findViewfinderView());
                hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);

                MultiFormatReader multiFormatReader = new MultiFormatReader();
                multiFormatReader.setHints(hints);

                handler = new SimpleDecodeHandler(this, cameraManager, multiFormatReader);
            }
        } catch (Throwable ioe) {
            Log.e("CaptureActivitySkeleton", "Error while initializing the camera", ioe);
            displayFrameworkBugMessageAndExit();
        }
    }

    /**
     * Start the scanner.
     *
     * @return true : the scanner has been started.
     */
    public boolean startScanner(final long paramsDelayTime) {
        // Returns false and changes nothing while the handler is null. Otherwise handler.start
        // posts the decoder start after paramsDelayTime milliseconds; if the handler is already
        // RUNNING it posts nothing, but the viewfinder is still shown and onScannerRestarted still
        // fires.
        boolean result = false;

        if (handler != null) {
            isScanning = true;
            handler.start(paramsDelayTime);
            viewfinderView.setVisibility(View.VISIBLE);

            m_listener.onScannerRestarted();

            result = true;
        }

        return result;
    }

    /**
     * Stop the scanner.
     *
     * @return true : the scanner has been stopped. false : there was no decode handler.
     */
    public boolean stopScanner() {
        // handler.stop sets STOPPED and stops the preview unless the handler is already STOPPED or
        // DONE, and pending decode messages are discarded after that.
        boolean result = false;

        if (handler != null) {
            isScanning = false;
            handler.stop();
            viewfinderView.setVisibility(View.GONE);
            result = true;
        }

        return result;
    }

    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setTitle(m_activity.getString(R.string.app_name));
        builder.setMessage(m_activity.getString(R.string.msg_camera_framework_bug));
        // The OK button and cancelling the dialog both go to a FinishListener on the activity, so
        // either way of leaving takes the same exit path.
        builder.setPositiveButton(R.string.button_ok, new FinishListener(m_activity));
        builder.setOnCancelListener(new FinishListener(m_activity));
        builder.show();
    }

    /**
     * @return true if the cached or current orientation is landscape.
     */
    protected boolean isOrientationLandscape() {
        int res = orientation;
        // For example, after onPause the cache is 0, so the next resume reads
        // ORIENTATION_LANDSCAPE, caches it and returns true; later calls reuse the cache until the
        // next onPause.
        if (res == 0) {
            res = m_activity.getResources().getConfiguration().orientation;
            orientation = res;
        }
        return (res == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Retrieve the current beep manager.
     *
     * @return The beep manager, created on first use.
     */
    public BeepManager getBeepManager() {
        // The manager is created on the first request and reused after that; onResume refreshes
        // its preferences only once this has run.
        if (beepManager == null) {
            beepManager = new BeepManager(m_activity);
        }

        return beepManager;
    }

}
