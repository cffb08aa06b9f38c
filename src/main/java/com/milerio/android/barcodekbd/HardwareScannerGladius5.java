/*
 * Drives a handheld barcode reader through two platform system services. The serial-data service
 * delivers scanned text to a Messenger, and a GPIO port starts and stops scanning. One static
 * handler holds the open port and the listener, so the started state is shared by every instance.
 * startScanner opens the port and queues delayed start and stop messages. The first data message
 * delivers the barcode and ends the session; dispose unregisters the serial listener.
 */
package com.milerio.android.barcodekbd;

import android.app.ScanSerialManager;
import android.content.Context;
import android.hardware.GpioManager;
import android.hardware.GpioPort;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

public class HardwareScannerGladius5 implements HardwareScanner {
    /**
     * The factory's TAG is null, so the guarded Log.i calls in this class stay silent.
     */
    private static final String TAG = HardwareScannerFactory.TAG;

    public static final String NAME = "ARBOR GLADIUS";

    public static final int KEYCODE_SCAN_LEFT  = 220;
    public static final int KEYCODE_SCAN_RIGHT = 221;

    private static final int MSG_SCANNER_START = 1;
    private static final int MSG_SCANNER_DATA  = 3;
    private static final int MSG_SCANNER_STOP  = 4;

    /**
     * Catches Throwable, so any failure, including errors raised while using these services or
     * platform classes, yields null instead of propagating.
     */
    protected static HardwareScannerGladius5 createInstance(Context ctx) {
        HardwareScannerGladius5 res = null;

        try {
            res = new HardwareScannerGladius5(ctx);
        } catch (Throwable ex) {
            Log.e("TEC-IT", "Error in ARBOR Gladius 5 initialization", ex);
        }

        return res;
    }

    /**
     * True only when Build.MODEL equals one fixed model string.
     */
    public static boolean isDeviceSupported() {
        String model = Build.MODEL;
        return model != null && model.equals("G0550");
    }

    private ScanSerialManager scanSerialManager;
    private GpioManager gpioManager;
    private Messenger messenger;

    /**
     * Static, so the port and listener are process-wide. The no-argument Handler constructor binds
     * it to the Looper of the thread that initializes this class.
     */
    private static ScannerHandler handler = new ScannerHandler();

    /**
     * Throws when either service is missing. The registration makes the serial service post
     * scanned text to the handler as MSG_SCANNER_DATA messages.
     */
    private HardwareScannerGladius5(Context ctx) throws Exception {
        scanSerialManager = (ScanSerialManager) ctx.getSystemService("scan_serial");
        gpioManager = (GpioManager) ctx.getSystemService("gpio");
        if (scanSerialManager == null || gpioManager == null) {
            throw new Exception("Missing system services");
        }

        messenger = new Messenger(handler);
        scanSerialManager.registerForReadSerialData(messenger.getBinder(), MSG_SCANNER_DATA);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void dispose() {
        scanSerialManager.unRegisterForReadSerialData(messenger.getBinder());
        scanSerialManager = null;
    }

    @Override
    public boolean startScanner(long stopMillis, OnScannerListener listener) {
        boolean res = handler.startScanner(gpioManager, stopMillis, listener);
        if (TAG != null) Log.i(TAG, "startScanner " + res);
        return res;
    }

    @Override
    public boolean stopScanner() {
        boolean res = handler.stopScanner();
        if (TAG != null) Log.i(TAG, "stopScanner " + res);
        return res;
    }

    @Override
    public boolean isScannerStarted() {
        // Started means the handler still holds a port; stopScanner clears it, whether called
        // directly, after a scan, or by the stop timer.
        return handler.gpioPort != null;
    }

    @Override
    public boolean isStartKeyCode(int keyCode) {
        return keyCode == KEYCODE_SCAN_LEFT || keyCode == KEYCODE_SCAN_RIGHT;
    }

    /**
     * {@link Handler} implementation for scanned data of the Gladius 5
     */
    private static class ScannerHandler extends Handler {
        private GpioPort gpioPort;
        private OnScannerListener listener;

        private void sendMessageDelay(int what, GpioPort gpioPort, long millis) {
            Message msg = super.obtainMessage(what, gpioPort);
            super.sendMessageDelayed(msg, millis);
        }

        /**
         * Refuses while a session is active. With stopMillis 3000, the port opens now, scanning
         * starts at 500 ms, and scanning stops at 3000 ms unless a barcode ends the session
         * sooner. If stopMillis is under 500, the stop message arrives first and the start message
         * then finds no matching port. Returns false when the port can't be opened.
         */
        public synchronized boolean startScanner(GpioManager gpioManager, long stopMillis, OnScannerListener listener) {
            boolean res = false;

            if (this.listener == null && gpioPort == null) {
                try {
                    gpioPort = gpioManager.openGpioPort("/dev/barcode_scanner");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (gpioPort != null) {
                    this.listener = listener;
                    sendMessageDelay(MSG_SCANNER_START, gpioPort, 500);
                    sendMessageDelay(MSG_SCANNER_STOP, gpioPort, stopMillis);
                }
                res = gpioPort != null;
            }

            return res;
        }

        public synchronized boolean stopScanner() {
            boolean res;
            if (gpioPort == null) {
                res = false;
            } else {
                // Clearing the port and listener here is what lets the next startScanner call be
                // accepted.
                gpioPort.stopScan();
                gpioPort.clearScanFlag();
                gpioPort = null;
                listener = null;
                res = true;
            }
            return res;
        }

        /**
         * Each delayed message carries the port it was queued for. The port is returned only if it
         * is still the current one, so timers from an earlier session can't start or stop a later
         * one.
         */
        private GpioPort checkGpioPort(Message msg) {
            try {
                GpioPort res = (GpioPort) msg.obj;
                if (res != null && res == gpioPort) return res;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (TAG != null) Log.i(TAG, "handleMessage " + msg.what);
            switch (msg.what) {
                case MSG_SCANNER_START:
                    GpioPort gpioPort = checkGpioPort(msg);
                    if (gpioPort != null) {
                        gpioPort.startScan();
                    }
                    break;

                case MSG_SCANNER_DATA:
                    // Data is handled without a port check. A trailing "\r\n" is trimmed, and the
                    // text is dropped when no listener is registered.
                    String data = msg.getData().getString("read_text");
                    if (data != null && data.endsWith("\r\n")) {
                        data = data.substring(0, data.length() - 2);
                    }
                    if (listener != null) {
                        listener.onBarcodeScanned(data);
                        // Ends the session after one barcode, so each start delivers at most one
                        // scan.
                        stopScanner();
                    }
                    break;

                case MSG_SCANNER_STOP:
                    // Assigns the local declared in the start case, not the field; stopScanner
                    // acts on the field.
                    gpioPort = checkGpioPort(msg);
                    if (gpioPort != null) {
                        stopScanner();
                    }
                    break;
            }
        }
    }

}
