package com.milerio.android.barcodekbd;

/**
 * A scanner delivers barcodes asynchronously through OnScannerListener. Instances are created by
 * name in HardwareScannerFactory, which may return null.
 */
public interface HardwareScanner {
    /**
     * Asynchronous listener for a scanned barcode
     */
    interface OnScannerListener {
        /**
         * Called from the {@link HardwareScanner} when a barcode has been scanned
         *
         * @param data the barcode content
         */
        void onBarcodeScanned(String data);
    }

    /**
     * @return the name of the hardware scanner (see, for example, {@link HardwareScannerGladius5#NAME})
     */
    String getName();

    /**
     * Dispose the hardware scanner
     * 
     * @throws Exception on error
     */
    void dispose() throws Exception;

    /**
     * Start the scanner.
     *
     * @param stopMillis depending on the scanner, milliseconds to wait before stopping it automatically
     * @param listener only a single listener can be registered at a time
     * @return true on success
     */
    boolean startScanner(long stopMillis, OnScannerListener listener);

    /**
     * Stops the scanner (if already started)
     *
     * @return true on success
     */
    boolean stopScanner();

    /**
     * @return whether the scanner is started
     */
    boolean isScannerStarted();

    /**
     * @param keyCode key code
     * @return false, if the key code can be ignored
     */
    boolean isStartKeyCode(int keyCode);
}
