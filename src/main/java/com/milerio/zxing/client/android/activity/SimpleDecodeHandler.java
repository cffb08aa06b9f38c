package com.milerio.zxing.client.android.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.PlanarYUVLuminanceSource;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 *
 */
public class SimpleDecodeHandler extends Handler {

    private static final String TAG = "SimpleBarcodeDecoder";
    private static final boolean VERBOSE = false;

    // Statii
    private State state;

    private enum State {
        WAITING,        // wait for camera being initialized
        RUNNING,        // decoder is running
        DONE,           // result was already retrieved
        STOPPED         // decode was stopped
    }

    // Messages
    private static final int MSG_DECODER_START = 0;
    private static final int MSG_CAMERA_PREVIEW = 1;
    private static final int MSG_CAMERA_AUTOFOCUS = 2;
    private static final int MSG_DECODE_IMAGE = 3;

    private MultiFormatReader multiFormatReader;
    private CameraManager cameraManager;
    private OnBarcodeListener listener;
    private int decodeAttempts;

    public interface OnBarcodeListener {
        void onBarcodeScanned(Result rawResult, Bitmap barcode);
    }

    public SimpleDecodeHandler(OnBarcodeListener listener,
                        CameraManager cameraManager, MultiFormatReader multiFormatReader) {
        Log.d(TAG, "new decoder instance");

        this.multiFormatReader = multiFormatReader;
        this.cameraManager = cameraManager;
        this.listener = listener;
        // Stays WAITING until start(); the preview is already running, but no frames are decoded.
        this.state = State.WAITING;

        // Immediately start preview
        this.cameraManager.startPreview();
    }

    public boolean start(final long paramsDelay) {
        boolean result = false;

        // Ignored while running. From WAITING, DONE or STOPPED the decode loop is restarted after
        // the given delay in milliseconds.
        if (state != State.RUNNING) {
            state = State.RUNNING;
            sendEmptyMessageDelayed(MSG_DECODER_START, paramsDelay);

            result = true;
        }

        return result;
    }

    public boolean stop() {
        // After DONE the preview is left running. The method returns false in every case.
        if (state != State.STOPPED && state != State.DONE) {
            state = State.STOPPED;
            cameraManager.stopPreview();
        }

        return false;
    }

    /**
     * Decode the data within the viewfinder rectangle. For efficiency, reuse the same reader
     * objects from one decode to the next.
     *
     * @param data
     *            The YUV preview frame.
     * @param width
     *            The width of the preview frame.
     * @param height
     *            The height of the preview frame.
     * @return true if a barcode was found.
     */
    private boolean decode(byte[] data, int width, int height) {
        boolean result = false;

        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        BinaryBitmap bitmap = (source == null) ? null : new BinaryBitmap(new HybridBinarizer(source));
        if (bitmap == null) {
            Log.e(TAG, "Error while retrieving the image");
        } else {
            Result rawResult = null;
            try {
                rawResult = multiFormatReader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // continue
            } finally {
                // Runs on success and on failure alike, so no reader state carries over into the
                // next frame.
                multiFormatReader.reset();
            }

            if (rawResult != null) {
                // Set before the listener runs, so queued frame messages are dropped. The listener
                // may call start() again to return to RUNNING.
                state = State.DONE;
                listener.onBarcodeScanned(rawResult, source.renderCroppedGreyscaleBitmap());
                result = true;
            }
        }

        return result;
    }

    @Override
    public void handleMessage(Message message) {
        // Every message, a delayed start too, is discarded unless the decoder is RUNNING.
        if (state != State.RUNNING) {
            // we are not running - skip the steps
            return;
        }

        switch (message.what) {
        case MSG_DECODER_START:
            cameraManager.startPreview();
            cameraManager.requestPreviewFrame(this, MSG_CAMERA_PREVIEW);
            decodeAttempts = 0;
            break;

        case MSG_CAMERA_PREVIEW:
            // The frame arrives as MSG_DECODE_IMAGE, with the data in obj and the width and height
            // in arg1 and arg2, as the decode call expects.
            cameraManager.requestPreviewFrame(this, MSG_DECODE_IMAGE);
            break;

        case MSG_CAMERA_AUTOFOCUS:
            // Re-requesting on completion keeps autofocus cycling for as long as the decoder runs.
            cameraManager.requestAutoFocus(this, MSG_CAMERA_AUTOFOCUS);
            break;

        case MSG_DECODE_IMAGE:
            boolean res = decode((byte[]) message.obj, message.arg1, message.arg2);
            if (!res) {

                decodeAttempts++;

                // the decoder apparently became lazy, lets try if auto focus
                // helps
                if (decodeAttempts == 3)
                    cameraManager.requestAutoFocus(this, MSG_CAMERA_AUTOFOCUS);

                // request a new frame
                sendEmptyMessage(MSG_CAMERA_PREVIEW);
            }
            break;
        }

    }
}
