/*
 * Holds one stored scan: id, optional prefix and suffix, barcode data, scan and sent timestamps,
 * and optional coordinates. It also serves as its own GeoLocation. One constructor takes Java
 * values from code, the other takes raw numbers from a database cursor.
 */
package com.milerio.zxing.client.android.provider;

public class BarcodeBean implements IBarcodeProvider.BarcodeTO, IBarcodeProvider.GeoLocation
{
    private long id;

    private String prefix;
    private String barcode;
    private String suffix;
    private long scanTimestamp;
    /**
     * Null while the barcode has not been sent.
     */
    private Long sentTimestamp;
    private Double locationLatitude;
    private Double locationLongitude;

    public BarcodeBean(long id, String prefix, String barcode, String suffix,
            long timestamp, Long sentTimestamp, IBarcodeProvider.GeoLocation gl)
    {
        this.id = id;
        this.prefix = prefix;
        this.barcode = barcode;
        this.suffix = suffix;
        this.scanTimestamp = timestamp;
        this.sentTimestamp = sentTimestamp;
        // With no location given, both coordinates stay null and getGeoLocation later returns
        // null.
        this.locationLatitude = gl == null ? null : gl.getLatitude();
        this.locationLongitude = gl == null ? null : gl.getLongitude();
    }

    public BarcodeBean(Number id, String prefix, String barcode,
            String suffix, Number scanTimestamp, Number sentTimestamp,
            Number locationLatitude, Number locationLongitude)
    {
        // The id and scan timestamp must be non-null here. The other numbers may be null and are
        // kept as null.
        this.id = id.longValue();
        this.prefix = prefix;
        this.barcode = barcode;
        this.suffix = suffix;
        this.scanTimestamp = scanTimestamp.longValue();
        this.sentTimestamp = sentTimestamp == null ? null : sentTimestamp
                .longValue();
        this.locationLatitude = locationLatitude == null ? null : locationLatitude
                .doubleValue();
        this.locationLongitude = locationLongitude == null ? null : locationLongitude
                .doubleValue();
    }

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public String getBarcode(boolean onlyData)
    {
        // With onlyData false, any prefix and suffix are wrapped around the data. For example,
        // prefix "A", data "123" and no suffix give "A123".
        if (onlyData)
            return barcode;
        else
        {
            StringBuilder res = new StringBuilder();
            if (prefix != null)
                res.append( prefix );
            res.append( barcode );
            if (suffix != null)
                res.append( suffix );
            return res.toString();
        }
    }

    @Override
    public long getScanTimestamp()
    {
        return scanTimestamp;
    }

    @Override
    public Long getSentTimestamp()
    {
        return sentTimestamp;
    }

    @Override
    public IBarcodeProvider.GeoLocation getGeoLocation()
    {
        // The latitude alone decides whether a location exists. The bean is returned as its own
        // GeoLocation.
        return locationLatitude == null ? null : this;
    }

    @Override
    public double getLongitude()
    {
        // Unboxes the stored Double.
        return locationLongitude;
    }

    @Override
    public double getLatitude()
    {
        return locationLatitude;
    }

    @Override
    public String toString()
    {
        return "{barcode " + barcode + " (" + id + ") scanned at "
                + scanTimestamp + ", sent at " + sentTimestamp + "}";
    }
}
