/*
 * Stores barcodes in the SQLite table TAB_BARCODE through the IDatabase connection API. Each
 * method opens its own connection and closes it in a finally block. Rows are turned into
 * BarcodeBean objects by createInstance, which EnumerationCursor calls as its factory. The
 * id-based deletions rely on ids that grow with each insert.
 */
package com.milerio.zxing.client.android.provider;

import com.milerio.commons.database.EnumerationCursor;
import com.milerio.commons.database.IConnection;
import com.milerio.commons.database.ICursor;
import com.milerio.commons.database.IDatabase;
import com.milerio.commons.database.IStatement;

public class SQLiteBarcodeProvider implements IBarcodeProvider,
        EnumerationCursor.Factory<IBarcodeProvider.BarcodeTO>
{
    private IDatabase database;

    public SQLiteBarcodeProvider(IDatabase database)
    {
        this.database = database;
    }

    public static void createTable(IConnection cn, int version,
            boolean addSampleData) throws Exception
    {
        // AUTOINCREMENT makes SQLite hand out ever-increasing ids that are not reused. The
        // deletion by id range in removeBarcodes depends on this. The column order here must match
        // the positional inserts and createInstance.
        cn.execute( "CREATE TABLE TAB_BARCODE("
                + "_id                INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "PREFIX             TEXT        NULL,"
                + "BARCODE            TEXT    NOT NULL,"
                + "SUFFIX             TEXT        NULL,"
                + "TIMESTAMP_SCAN     INTEGER NOT NULL,"
                + "TIMESTAMP_SENT     INTEGER     NULL,"
                + "LOCATION_LATITUDE  NUMERIC     NULL,"
                + "LOCATION_LONGITUDE NUMERIC     NULL)" );

        // The first sample row gets a sent timestamp and the second stays unsent, so both states
        // appear.
        if (addSampleData)
        {
            long timestamp = System.currentTimeMillis();
            cn.execute( "INSERT INTO TAB_BARCODE VALUES (NULL,'','www.sample-vendor.example',''," + timestamp + ","
                    + timestamp + ",NULL,NULL)" );
            cn.execute( "INSERT INTO TAB_BARCODE VALUES (NULL,'','www.google.com',''," + timestamp + ",NULL,NULL,NULL)" );
        }
    }

    @Override
    public int getBarcodeCount(Boolean sent) throws Exception
    {
        IConnection cn = this.database.createConnection();
        try
        {
            // The filter is chosen by the sent flag, and a null flag adds no WHERE clause.
            String condition;
            if (sent == null)
                condition = "";
            else if (sent)
                condition = " WHERE TIMESTAMP_SENT IS NOT NULL";
            else
                condition = " WHERE TIMESTAMP_SENT IS NULL";

            IStatement stmt = cn.createStatement( "SELECT COUNT(*) FROM TAB_BARCODE "
                    + condition, 0 );

            ICursor cursor = stmt.executeQuery();
            int count = 0;
            // Column indexes are 1-based. An empty result leaves the count at 0.
            if (cursor.next())
                count = cursor.getInteger( 1 ).intValue();
            cursor.close();
            return count;

        }
        finally
        {
            cn.close();
        }
    }

    @Override
    public BarcodeTO createInstance(ICursor cursor) throws Exception
    {
        // Reads the eight columns in table order into the numeric-typed bean constructor. Nullable
        // columns come back as null.
        return new BarcodeBean( cursor.getInteger( 1 ), cursor.getString( 2 ),
                cursor.getString( 3 ), cursor.getString( 4 ), cursor
                        .getInteger( 5 ), cursor.getInteger( 6 ), cursor
                        .getDecimal( 7 ), cursor.getDecimal( 8 ) );
    }

    @Override
    public BarcodeTO addBarcode(String prefix, String barcode, String suffix,
            long scanTimestamp, GeoLocation location, Long sentTimestamp)
            throws Exception
    {
        IConnection cn = this.database.createConnection();
        try
        {
            // The NULL in the first position lets SQLite assign the id. The seven parameters
            // follow the remaining column order.
            IStatement stmt = cn.createStatement( "INSERT INTO TAB_BARCODE VALUES(NULL,?,?,?,?,?,?,?)", 7 );
            stmt.setText( 1, prefix );
            stmt.setText( 2, barcode );
            stmt.setText( 3, suffix );
            stmt.setInteger( 4, scanTimestamp );
            stmt.setInteger( 5, sentTimestamp );
            stmt.setDecimal( 6, location == null ? null : location.getLatitude() );
            stmt.setDecimal( 7, location == null ? null : location.getLongitude() );

            long id = stmt.executeInsert();
            // The returned bean carries the id that executeInsert reports for the new row.
            return new BarcodeBean( id, prefix, barcode, suffix, scanTimestamp, sentTimestamp, location );
        }
        finally
        {
            cn.close();
        }
    }

    @Override
    public boolean updateBarcode(long id, long timestamp) throws Exception
    {
        IConnection cn = this.database.createConnection();
        try
        {
            IStatement stmt = cn.createStatement( "UPDATE TAB_BARCODE SET TIMESTAMP_SENT=? WHERE _id=?", 2 );
            stmt.setInteger( 1, timestamp );
            stmt.setInteger( 2, id );

            // An unknown id updates no rows and gives false.
            return stmt.executeUpdate() == 1;
        }
        finally
        {
            cn.close();
        }
    }

    @Override
    public EnumerationCursor<BarcodeTO> barcodes(boolean ascendingOrder)
            throws Exception
    {
        IConnection cn = this.database.createConnection();
        try
        {
            // Rows are ordered by id, which follows insertion order.
            ICursor cursor = cn.executeQuery( "SELECT * FROM TAB_BARCODE ORDER BY _id "
                    + (ascendingOrder ? "ASC" : "DESC") );
            // The EnumerationCursor wraps the query's cursor with this provider as factory. The
            // caller owns it and must close it.
            return new EnumerationCursor<BarcodeTO>( cursor, this );
        }
        finally
        {
            cn.close();
        }
    }

    @Override
    public void removeBarcodes() throws Exception
    {
        IConnection cn = this.database.createConnection();
        try
        {
            cn.executeUpdate( "DELETE FROM TAB_BARCODE" );
        }
        finally
        {
            cn.close();
        }
    }

    public void removeBarcode(long id) throws Exception
    {
        IConnection cn = this.database.createConnection();
        try
        {
            IStatement stmt = cn.createStatement( "DELETE FROM TAB_BARCODE WHERE _id=?", 1 );
            stmt.setInteger( 1, id );
            stmt.execute();
        }
        finally
        {
            cn.close();
        }
    }

    /**
     * Deletes rows whose id is at most id minus size. With excludeUnsent, only rows that have been
     * sent are deleted.
     */
    public void removeBarcodes(long id, int size, boolean excludeUnsent)
            throws Exception
    {
        IConnection cn = this.database.createConnection();
        try
        {
            StringBuilder sql = new StringBuilder();
            sql.append( "DELETE FROM TAB_BARCODE WHERE _id<=?" );
            if (excludeUnsent)
            {
                sql.append( " AND TIMESTAMP_SENT IS NOT NULL" );
            }

            IStatement stmt = cn.createStatement( sql.toString(), 1 );
            // For example, id 150 and size 100 bind 50, so rows 1 to 50 are eligible for deletion.
            stmt.setInteger( 1, id - size );
            stmt.execute();
        }
        finally
        {
            cn.close();
        }
    }
}
