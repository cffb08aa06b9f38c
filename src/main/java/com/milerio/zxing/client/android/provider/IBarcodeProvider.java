/*
 * Declares the storage operations for scanned barcodes and the read-only views of a stored row and
 * its location.
 */
package com.milerio.zxing.client.android.provider;

import com.milerio.commons.util.EnumerationCloseable;

public interface IBarcodeProvider
{
    public interface GeoLocation
    {
        double getLatitude();

        double getLongitude();
    }

    public interface BarcodeTO
    {
        long getId();

        String getBarcode(boolean onlyData);

        long getScanTimestamp();

        Long getSentTimestamp();

        GeoLocation getGeoLocation();
    }

    BarcodeTO addBarcode(String prefix, String barcode, String suffix,
            long scanTimestamp, GeoLocation geoLocation, Long sentTimestamp)
            throws Exception;

    /**
     * Sets the sent timestamp of one barcode. The SQLite version returns true only when exactly
     * one row changed.
     */
    boolean updateBarcode(long id, long sentTimestamp) throws Exception;

    EnumerationCloseable<BarcodeTO> barcodes(boolean ascendingOrder)
            throws Exception;

    /**
     * Null counts all rows, true counts sent rows, and false counts unsent rows.
     */
    int getBarcodeCount(Boolean sent) throws Exception;

    void removeBarcodes() throws Exception;
}
