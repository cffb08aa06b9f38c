/*
 * Walks stored barcodes oldest first and hands the ones that qualify to a BarcodeManager, acting
 * as that manager's listener. Readiness callbacks update state. Result callbacks either stamp the
 * barcode as sent in the provider or end the loop with RESULT_RESPONSE_NONE. prepare picks one id
 * or all ids and whether already-sent barcodes are included. run then does the work once,
 * disposing the manager and recording a result code and a count that callers read afterwards.
 */
package com.milerio.zxing.client.android.provider;

import com.milerio.android.TApplication;
import com.milerio.commons.database.EnumerationCursor;

public class UnsetBarcodeTask implements Runnable,
        BarcodeManager.OnBarcodeManagerListener
{
    /**
     * Codes stored in result. A value of -1 means no outcome has been set yet.
     */
    public static final int RESULT_ERROR = 2;

    public static final int RESULT_NOT_READY = 1;

    public static final int RESULT_RESPONSE_NONE = 3;

    public static final int RESULT_RESPONSE_OK = 4;

    /**
     * Null means every barcode is eligible. Otherwise only the barcode with this id is.
     */
    private Long barcodeId;

    private boolean includeSentBarCodes;

    private BarcodeManager barcodeManager;

    private SQLiteBarcodeProvider provider;

    private BarcodeManager.State state;

    private int result;

    /**
     * Number of barcodes passed to processBarcode in the last run, or -1 before any run.
     */
    private int count;

    public UnsetBarcodeTask(BarcodeManager barcodeManager,
            SQLiteBarcodeProvider provider)
    {
        this.barcodeManager = barcodeManager;
        // Registering as listener here means a manager that reports readiness at once, like Dummy,
        // sets state before run starts.
        this.barcodeManager.setOnBarcodeManagerListener( this );

        this.provider = provider;

        this.barcodeId = null;
        this.result = -1;
        this.count = -1;
        this.includeSentBarCodes = false;

        // Null until the manager reports a state, which counts as not ready.
        this.state = null;
    }

    /**
     * Must be called before run to take effect.
     */
    public void prepare(Long barcodeId, boolean includeSentBarCodes)
    {
        this.includeSentBarCodes = includeSentBarCodes;
        this.barcodeId = barcodeId;
    }

    @Override
    public void onBarcodeManageState(BarcodeManager.State state, String message)
    {
        this.state = state;
    }

    @Override
    public void onBarcodeManageResult(IBarcodeProvider.BarcodeTO barcode, String message)
    {
        // A null barcode means the response failed. The new result code is non-negative, so run's
        // loop stops before the next barcode.
        if (barcode == null)
        {
            this.result = RESULT_RESPONSE_NONE;
            TApplication.error( "Response failed: " + message, null );
        }
        else
        {
            try
            {
                // A successful result stamps the barcode with the current time as its sent
                // timestamp. An update error is only logged.
                this.provider.updateBarcode( barcode.getId(), System
                        .currentTimeMillis() );
            }
            catch (Exception ex)
            {
                TApplication.error( "Error while updating the bar code "
                        + barcode.getId(), ex );
            }
        }
    }

    @Override
    public void run()
    {
        EnumerationCursor<IBarcodeProvider.BarcodeTO> en = null;
        IBarcodeProvider.BarcodeTO barcode = null;

        // Registers again and resets the outcome. The manager is cleared at the end of run, so the
        // task can run only once.
        this.barcodeManager.setOnBarcodeManagerListener( this );
        this.result = -1;
        this.count = 0;

        try
        {
            en = this.provider.barcodes( true );
            // The loop ends when rows run out or when any outcome code is set, whether by this
            // loop or by a callback.
            while (en.hasMoreElements() && this.result < 0)
            {
                if (this.state != BarcodeManager.State.READY)
                {
                    // Setting NOT_READY and continuing ends the loop without reading the next
                    // barcode.
                    this.result = RESULT_NOT_READY;
                    continue;
                }

                barcode = en.nextElement();

                // Check ID
                if (this.barcodeId != null)
                {
                    if (barcode.getId() != this.barcodeId.longValue())
                    {
                        continue;
                    }
                }

                // Check if appropriate list
                if (barcode.getSentTimestamp() != null
                        && !this.includeSentBarCodes)
                {
                    continue;
                }

                this.barcodeManager.processBarcode( barcode );
                // Counts calls made, not confirmed results.
                this.count++;
            }
        }
        catch (Exception ex)
        {
            // The barcode shown is the last one read, and is null if the failure happened before
            // any row was read.
            TApplication.error( "Error while sending the bar code " + barcode,
                    ex );
            this.result = RESULT_ERROR;
        }
        finally
        {
            // The cursor is closed whether the loop ends normally or by an exception.
            if (en != null)
                en.close();
        }

        this.barcodeManager.dispose();
        this.barcodeManager = null;

        // No error, no-response or not-ready code was set, so the run counts as OK, even when no
        // barcode qualified.
        if (this.result < 0)
        {
            this.result = RESULT_RESPONSE_OK;
        }
    }

    public int getSentCount()
    {
        return this.count;
    }

    public int getResultCode()
    {
        return this.result;
    }
}
