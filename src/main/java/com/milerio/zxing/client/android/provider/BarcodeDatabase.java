/*
 * Owns the SQLite database for scanned barcodes at schema version 1, together with the single
 * AndroidBarcodeProvider built on top of it. On first creation it creates the barcode table, and
 * adds sample rows only when running on an emulator.
 */
package com.milerio.zxing.client.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.milerio.android.Device;
import com.milerio.android.database.SQLiteConnection;
import com.milerio.android.database.SQLiteDatabaseSkeleton;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;

public class BarcodeDatabase extends SQLiteDatabaseSkeleton
{
    private static ILogger logger = LoggerFactory
            .getLogger( "BarcodeDatabase" );

    private static final int VERSION_1 = 1;

    /**
     * Created once in the constructor and given this database, so all callers share one provider
     * and its cached row count.
     */
    private AndroidBarcodeProvider barcodeProvider;

    public BarcodeDatabase(Context context,
            AndroidBarcodeProvider.Configuration configuration)
    {
        super( context, VERSION_1 );
        this.barcodeProvider = new AndroidBarcodeProvider( this, configuration );
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            SQLiteConnection cn = new SQLiteConnection( db );
            // Sample rows are inserted only when the device is an emulator.
            SQLiteBarcodeProvider.createTable( cn, VERSION_1, Device
                    .isEmulator() );
            cn.close();
        }
        catch (Exception ex)
        {
            // Errors are logged and rethrown, so the database is not marked as created.
            logger.fatal( "Error while creating database", ex );
            throw new RuntimeException( "Error while creating database", ex );
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {}

    public AndroidBarcodeProvider getBarcodeProvider()
    {
        return this.barcodeProvider;
    }
}
