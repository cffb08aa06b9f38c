/*
 * Defines the contract for handing stored barcodes to a processor that reports back through a
 * listener: its readiness as a State, and a result per barcode. Dummy is a stand-alone
 * implementation that is ready as soon as a listener is set and echoes each barcode back as its
 * result.
 */
package com.milerio.zxing.client.android.provider;

public interface BarcodeManager
{
    void setOnBarcodeManagerListener(OnBarcodeManagerListener listener);

    void dispose();

    void processBarcode(IBarcodeProvider.BarcodeTO barcode);

    static final class Dummy implements BarcodeManager
    {
        private OnBarcodeManagerListener listener;

        @Override
        public void processBarcode(IBarcodeProvider.BarcodeTO barcode)
        {
            // Reports the barcode itself, so listeners treat it as a successful result. A listener
            // must already be set.
            this.listener.onBarcodeManageResult( barcode,
                    "Dummy processes " + barcode.getBarcode( false ) );
        }

        @Override
        public void setOnBarcodeManagerListener(OnBarcodeManagerListener listener)
        {
            this.listener = listener;
            // Reports READY at once, so a newly attached listener sees the manager as ready
            // immediately.
            this.listener.onBarcodeManageState( State.READY, null );
        }

        @Override
        public void dispose()
        {}
    }

    interface OnBarcodeManagerListener
    {
        void onBarcodeManageState(BarcodeManager.State state, String message);

        /**
         * A null barcode stands for a failed response, as UnsetBarcodeTask handles it.
         */
        void onBarcodeManageResult(IBarcodeProvider.BarcodeTO barcode, String message);
    }

    static enum State
    {
        UNAVAILABLE, AVAILABLE, READY
    }
}
