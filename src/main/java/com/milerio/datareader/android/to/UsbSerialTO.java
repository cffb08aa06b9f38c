package com.milerio.datareader.android.to;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.persistent.ParcelSource;
import com.milerio.android.persistent.PersistentSource;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.android.service.DatasourceTO;
import com.milerio.datareader.usbserial.UsbSerial;
import com.milerio.datareader.usbserial.UsbSerial.Chip;
import com.milerio.datareader.usbserial.UsbSerial.DataBits;
import com.milerio.datareader.usbserial.UsbSerial.DataParity;
import com.milerio.datareader.usbserial.UsbSerial.DataRate;
import com.milerio.datareader.usbserial.UsbSerial.DataStop;

import zennotor.apps.usb2seriallib.UsbSerialOfficial;

/**
 * Transfer object holding the USB device ids and the serial line settings of a USB serial
 * datasource.
 */
public class UsbSerialTO extends DatasourceTO {

    /**
     * CREATOR must exist in a class implementing the {@link Parcelable} interface with a public and non-null
     * value for {@link Parcelable#CREATOR}.
     */
    public static final Creator<UsbSerialTO> CREATOR = new Creator<UsbSerialTO>() {

        /**
         * {@inheritDoc}
         */
        public UsbSerialTO createFromParcel(Parcel source) {
            return (UsbSerialTO) DatasourceTO.createFromPersistentSource(new ParcelSource(source));
        }

        /**
         * {@inheritDoc}
         */
        public UsbSerialTO[] newArray(int size) {
            return new UsbSerialTO[size];
        }
    };

    /**
     * -1 marks an unset id. validate requires both ids to be greater than zero, so an unset TO
     * never validates.
     */
    private int vendorId = -1;
    private int productId = -1;
    private String name = null;
    private Chip chip = Chip.UNKNOWN;
    private DataRate baudRate = DataRate.BAUD_9600;
    private DataBits dataBits = DataBits.DATA_8_BIT;
    private DataParity partiyOptions = DataParity.NONE;
    private DataStop stopBits = DataStop.STOP_1_BIT;

    /**
     * Default constructor.
     */
    public UsbSerialTO() {
        this(-1);
    }

    /**
     * Constructor with base {@link DatasourceTO} ID.
     * 
     * @param datasourceId
     *            base {@link DatasourceTO} ID.
     */
    public UsbSerialTO(long datasourceId) {
        super(datasourceId);
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public String getType() {
        return "UsbSerial";
    }

    // Internal usage methods & setter
    // ****************************************************************************************************

    /**
     * Sets the name.
     * 
     * @param name
     *            the name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the device id.
     * 
     * @param vendorId
     * @param productId
     */
    public void setDeviceId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    /**
     * Returns the device id.
     * 
     * @param vendorId
     * @param productId
     */
    public static String getDeviceId(int vendorId, int productId) {
        // Formats both ids as uppercase hex, padded to four digits. For example, 0x1A2B and 12
        // give "1A2B:000C". Larger values print more digits, and the unset -1 prints as
        // "FFFFFFFF".
        return String.format("%04X:%04X", vendorId, productId);
    }

    /**
     * Returns the vendor id.
     * 
     * @return the vendorId
     */
    public int getVendorId() {
        return vendorId;
    }

    /**
     * Returns the product id.
     * 
     * @return the productId
     */
    public int getProductId() {
        return productId;
    }

    /**
     * Returns the chip used by underlying device.
     * 
     * @return the chip
     */
    public Chip getChip() {
        return chip;
    }

    /**
     * Sets the chip used by underlying device.
     * 
     * @param chip
     *            the chip to set
     */
    public void setChip(Chip chip) {
        this.chip = chip;
    }

    /**
     * Returns the baud rate.
     * 
     * @return the baudRate
     */
    public DataRate getBaudRate() {
        return baudRate;
    }

    /**
     * Sets the baud rate.
     * 
     * @param baudRate
     *            the baudRate to set
     */
    public void setDataRate(DataRate baudRate) {
        this.baudRate = baudRate;
    }

    /**
     * @return the dataBits
     */
    public DataBits getDataBits() {
        return dataBits;
    }

    /**
     * Sets the number of data bits.
     * 
     * @param dataBits
     *            the data bits to set
     */
    public void setDataBits(DataBits dataBits) {
        this.dataBits = dataBits;
    }

    /**
     * Returns the parity option.
     * 
     * @return the partiyOptions
     */
    public DataParity getPartiyOptions() {
        return partiyOptions;
    }

    /**
     * Sets the data parity option.
     * 
     * @param partiyOptions
     *            the partiyOptions to set
     */
    public void setDataParity(DataParity partiyOptions) {
        this.partiyOptions = partiyOptions;
    }

    /**
     * @return the stopBits
     */
    public DataStop getStopBits() {
        return stopBits;
    }

    /**
     * @param stopBits
     *            the stopBits to set
     */
    public void setDataStop(DataStop stopBits) {
        this.stopBits = stopBits;
    }

    // ****************************************************************************************************
    // Internal methods
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean validate() {
        boolean res = true;

        res &= !super.isEmpty(name);
        res &= vendorId > 0;
        res &= productId > 0;
        // writeProperties calls name() on every enum field. A TO that fails here because of a null
        // field throws NullPointerException when written.
        res &= chip != null;
        res &= baudRate != null;
        res &= dataBits != null;
        res &= partiyOptions != null;
        res &= stopBits != null;

        return res;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object cmp) {

        if (cmp == null || !(cmp instanceof UsbSerialTO)) {
            return false;
        }

        boolean res = true;
        UsbSerialTO tmp = (UsbSerialTO) cmp;

        res &= super.isEquals(name, tmp.name);
        res &= vendorId == tmp.vendorId;
        res &= productId == tmp.productId;
        res &= chip == tmp.chip;
        res &= baudRate == tmp.baudRate;
        res &= dataBits == tmp.dataBits;
        res &= partiyOptions == tmp.partiyOptions;
        res &= stopBits == tmp.stopBits;
        res &= super.isHexadecimalOutput() == tmp.isHexadecimalOutput();

        return res;
    }

    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeProperties(PersistentSource dest) {

        dest.writeString(name);
        dest.writeInt(vendorId);
        dest.writeInt(productId);
        // Enums are stored by constant name, so renaming a constant in UsbSerial makes older
        // stored records unreadable.
        dest.writeString(chip.name());
        dest.writeString(baudRate.name());
        dest.writeString(dataBits.name());
        dest.writeString(partiyOptions.name());
        dest.writeString(stopBits.name());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getImplementedVersion() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadProperties(PersistentSource parcel, int version) {

        // The read order must match writeProperties: name, vendorId, productId, then the five enum
        // names.
        name = parcel.readString();
        vendorId = parcel.readInt();
        productId = parcel.readInt();
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for a null one, so a damaged record fails here.
        chip = Enum.valueOf(Chip.class, parcel.readString());
        baudRate = Enum.valueOf(DataRate.class, parcel.readString());
        dataBits = Enum.valueOf(DataBits.class, parcel.readString());
        partiyOptions = Enum.valueOf(DataParity.class, parcel.readString());
        stopBits = Enum.valueOf(DataStop.class, parcel.readString());
    }

    /**
     * {@inheritDoc}
     */
    public Datasource createDatasource(Object service) {
        // service must be a Context; any other object throws ClassCastException.
        UsbSerial res = new UsbSerialOfficial((Context) service, this);
        return res;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuffer res = new StringBuffer();
        res.append("{UsbSerial ");
        // Uses the same hex id format as getDeviceId. Unlike the other TOs, neither the datasource
        // id nor the forwarding flag is shown.
        res.append(getDeviceId(vendorId, productId));
        res.append(" (" + name);
        res.append("): baudRate=" + baudRate);
        res.append(",dataBits=" + dataBits);
        res.append(",partiyOptions=" + partiyOptions);
        res.append(",stopBits=" + stopBits);
        res.append("}");

        return res.toString();
    }
}
