/*
 * Adds a history size limit to the SQLite barcode store. Each insert and each full listing checks
 * a cached row count against the configured history size. When the count is over the limit, old
 * barcodes that have already been sent are deleted. The count starts negative, which means
 * unknown, so the first check counts rows from a cursor. After that it is updated on each insert.
 */
package com.milerio.zxing.client.android.provider;

import com.milerio.commons.database.EnumerationCursor;
import com.milerio.commons.database.ICursorMoveable;

public class AndroidBarcodeProvider extends SQLiteBarcodeProvider
{
    private Configuration configuration;

    /**
     * Cached number of stored barcodes. A negative value means it has not been counted yet and
     * forces a recount from the database.
     */
    private int count;

    protected AndroidBarcodeProvider(BarcodeDatabase database,
            Configuration configuration)
    {
        super( database );
        this.configuration = configuration;
        this.count = -10;
    }

    @Override
    public BarcodeTO addBarcode(String prefix, String barcode, String suffix,
            long scanTimestamp, GeoLocation gl, Long sentTimestamp)
            throws Exception
    {
        BarcodeTO res = super.addBarcode( prefix, barcode, suffix,
                scanTimestamp, gl, sentTimestamp );
        // The new row raises the cached count before the limit check, which receives the new row's
        // id as the newest id.
        this.count++;

        // Check if it necessary to remove barcodes
        this.removeMaxBarcodes( res.getId(), null );

        return res;
    }

    @Override
    public EnumerationCursor<BarcodeTO> barcodes(boolean ascendingOrder)
            throws Exception
    {
        EnumerationCursor<BarcodeTO> res = super.barcodes( ascendingOrder );
        // Reuses the listing cursor for counting. If rows were deleted, that cursor is stale and
        // is replaced by a fresh query.
        if (this.removeMaxBarcodes( null, res ))
        {
            res.close();
            res = super.barcodes( ascendingOrder );
        }

        return res;
    }

    public boolean removeMaxBarcodes() throws Exception
    {
        return removeMaxBarcodes( null, null );
    }

    public boolean removeMaxBarcodes(Long lastBarcodeId,
            EnumerationCursor<BarcodeTO> en) throws Exception
    {
        // Read on every call, so a changed history size setting takes effect on the next check.
        int maxItems = configuration.getHistorySize();

        //Check if it is necessary to do something
        if (this.count > 0 && this.count <= maxItems)
        {
            return false;
        }
        else
            if (this.count < 0 || lastBarcodeId == null)
            {
                boolean closeEnumeration = false;
                if (en == null)
                {
                    // Descending order makes the first row the newest id, which becomes the
                    // reference for the deletion.
                    en = super.barcodes( false );
                    closeEnumeration = true;
                }
                ICursorMoveable cursor = (ICursorMoveable) en.getCursor();
                this.count = cursor.getCount();
                if (cursor.next())
                {
                    lastBarcodeId = en.getElement().getId();
                }

                // A cursor passed in by the caller stays open and is rewound to its first row so
                // the caller can still read all rows.
                if (closeEnumeration)
                    en.close();
                else
                    if (this.count > 0)
                        cursor.moveToFist();
            }

        //Do remove barcodes
        if (this.count <= maxItems)
            return false;
        else
        {
            // Deletes sent rows with ids up to the newest id minus the history size. For example,
            // with newest id 150 and size 100, sent rows with ids up to 50 go. Unsent rows are
            // kept.
            super.removeBarcodes( lastBarcodeId, maxItems, true );
            return true;
        }
    }

    /**
     * Supplies the maximum number of barcodes to keep.
     */
    public interface Configuration
    {
        int getHistorySize();
    }
}
