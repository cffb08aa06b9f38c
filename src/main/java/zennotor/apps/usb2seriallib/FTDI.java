/*
 * Driver for a USB serial adapter built on CustomUsbDevice. connect tries each interface until one
 * can be opened, claimed and offers both a bulk IN and a bulk OUT endpoint; then init starts the
 * reader thread, sends vendor control requests and pushes the current line settings, and only
 * after that is the USB2SerialAdapter created and the listener told. Changing line settings and
 * sending a break both pause the reader through mPauseRead while their vendor requests go out. The
 * reader drops two leading bytes from every bulk read before passing the rest to the adapter.
 */
package zennotor.apps.usb2seriallib;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;

final class FTDI extends CustomUsbDevice
{
    private static final String TAG = "FTDI";

    FTDI(AdapterConnectionListener listener, UsbManager manager, int poll)
    {
        super(listener, manager, poll);
    }

    @Override
    protected void init()
    {

        // The reader thread starts before the setup requests below, so bulk reads can already run
        // while they are sent; receivedData drops that data because mAdapter is only assigned
        // after init returns.
        super.init();
        int msg32 = 0;
        int value = 0;
        int index = 0;
        // reset ftdi
        mDeviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
                0, // request
                value, index, null, msg32, 100);

        // set latency timer
        msg32 = 16;
        // 16 ms
        value = 0;
        index = 0;
        // Here msg32 (16) fills the value argument and value (0) the length argument, so the
        // request carries 16 in its value with no data stage.
        mDeviceConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
                9, // request
                msg32, index, null, value, 100);

        // guaranteed is true so the defaults are sent to the device even though they already equal
        // the stored fields.
        setCommSettings(mBaudRate, mDataBit, mParityOption, mStopBit, true);
    }

    /**
     * Maps a BaudRate to the value sent with vendor request 3 in setCommSettings. Any constant
     * without a case keeps the initial 16696, the same as BAUD_9600, and a null argument throws
     * NullPointerException at the switch.
     */
    private int getBaudValue(BaudRate baud)
    {
        int currBaud = 16696;
        switch (baud)
        {
            case BAUD_300:
                currBaud = 10000;
                break;
            case BAUD_600:
                currBaud = 5000;
                break;
            case BAUD_1200:
                currBaud = 2500;
                break;
            case BAUD_2400:
                currBaud = 1250;
                break;
            case BAUD_4800:
                currBaud = 625;
                break;
            case BAUD_9600:
                currBaud = 16696;
                break;
            case BAUD_14400:
                currBaud = 32976;
                break;
            case BAUD_19200:
                currBaud = 32924;
                break;
            case BAUD_38400:
                currBaud = 49230;
                break;
            case BAUD_57600:
                currBaud = 52;
                break;
            case BAUD_115200:
                currBaud = 26;
                break;
            case BAUD_230400:
                currBaud = 13;
                break;
            case BAUD_460800:
                currBaud = 16390;
                break;
        }

        return currBaud;
    }

    /**
     * Builds the value sent with vendor request 4. In each stop-bit group the 7-bit results are
     * the 8-bit ones minus one, and every second-group result is the matching one-stop-bit result
     * plus 4096, e.g. 8 data bits with odd parity gives 264 or 4360. Any DataBits other than
     * DATA_8_BIT takes the 7-bit branch, any parity other than none or odd the even branch, and
     * any stop bits other than STOP_1_BIT the second group.
     */
    private int getDataValue(DataBits dataBits, ParityOption parity, StopBits stopBits)
    {
        if (stopBits == StopBits.STOP_1_BIT)
        {
            if (dataBits == DataBits.DATA_8_BIT)
            {
                if (parity == ParityOption.PARITY_NONE)
                {
                    return 8;
                }
                else if (parity == ParityOption.PARITY_ODD)
                {
                    return 264;
                }
                else
                // even
                {
                    return 520;
                }
            }
            else
            {
                if (parity == ParityOption.PARITY_NONE)
                {
                    return 7;
                }
                else if (parity == ParityOption.PARITY_ODD)
                {
                    return 263;
                }
                else
                // even
                {
                    return 519;
                }
            }
        }
        else
        {
            if (dataBits == DataBits.DATA_8_BIT)
            {
                if (parity == ParityOption.PARITY_NONE)
                {
                    // Equals 4104, that is 4096 + 8.
                    return 2048 + 2056;
                }
                else if (parity == ParityOption.PARITY_ODD)
                {
                    return 4360;
                }
                else
                // even
                {
                    return 4616;
                }
            }
            else
            {
                if (parity == ParityOption.PARITY_NONE)
                {
                    return 4103;
                }
                else if (parity == ParityOption.PARITY_ODD)
                {
                    return 4359;
                }
                else
                // even
                {
                    return 4615;
                }
            }
        }
    }

    @Override
    boolean connect(UsbDevice device)
    {
        // A device with no interfaces is rejected at once with ERROR_INTERFACE.
        int count = device.getInterfaceCount();

        if (count != 0)
        {
            // Any earlier connection is torn down first so its interface is released before a new
            // one is claimed.
            if (mDeviceConnection != null)
            {
                if (mInterface != null)
                {
                    mDeviceConnection.releaseInterface(mInterface);
                    mInterface = null;
                }
                mDeviceConnection.close();
                mDevice = null;
                mDeviceConnection = null;
            }

            for (int i = 0; i < count; i++)
            {
                UsbInterface intf = device.getInterface(i);

                // A fresh connection is opened for each interface tried, and each failed attempt
                // closes its own connection before the next.
                UsbDeviceConnection connection = mManager.openDevice(device);
                if (connection != null)
                {
                    Log.d(TAG, "open succeeded");
                    if (connection.claimInterface(intf, true))
                    {
                        mDevice = device;
                        mDeviceConnection = connection;
                        mInterface = intf;
                        mEndpointIn = null;
                        mEndpointOut = null;
                        // analyzeing the endpoints
                        int epCount = mInterface.getEndpointCount();
                        // When several bulk endpoints share a direction, the last one seen is
                        // kept.
                        for (int j = 0; j < epCount; j++)
                        {
                            UsbEndpoint endp = mInterface.getEndpoint(j);
                            if (endp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                            {
                                if (endp.getDirection() == UsbConstants.USB_DIR_IN)
                                {
                                    mEndpointIn = endp;
                                }
                                else if (endp.getDirection() == UsbConstants.USB_DIR_OUT)
                                {
                                    mEndpointOut = endp;
                                }
                            }
                        }
                        // Both directions are required: the reader thread uses mEndpointIn and
                        // sendData uses mEndpointOut.
                        if (mEndpointIn == null || mEndpointOut == null)
                        {
                            // not all endpoints found, look for another interface
                            connection.releaseInterface(intf);
                            connection.close();
                            mDevice = null;
                            mDeviceConnection = null;
                            mInterface = null;
                        }
                        else
                        {
                            // init has to come after the fields above are set, since it starts the
                            // reader and sends control transfers on mDeviceConnection.
                            init();
                            mAdapter = new USB2SerialAdapter(this);

                            if (mListener != null)
                                mListener.onAdapterConnected(mAdapter);
                            return true;
                        }
                    }
                    else
                    {
                        Log.d(TAG, "claim interface failed");
                        connection.close();
                    }
                }
            }
            // Reached after every interface has failed for any reason, including failed opens or
            // claims, not only missing endpoints.
            mListener.onAdapterConnectionError(AdapterConnectionListener.ERROR_ENDPOINTS,
                    "Could not find all necessary endpoints!");
        }
        else
        {
            mListener.onAdapterConnectionError(AdapterConnectionListener.ERROR_INTERFACE,
                    "No Usb Interfaces Found!");
            return false;
        }
        return false;
    }

    @Override
    protected void sendData(byte[] data)
    {
        // The whole array is sent, since its capacity is used as the length; the field is replaced
        // on each call.
        mSendBuffer = ByteBuffer.wrap(data);
        UsbRequest request = new UsbRequest();
        request.initialize(mDeviceConnection, mEndpointOut);
        request.setClientData("Send Request");
        // Queued, then waited on so the request can be closed once the transfer has finished.
        if (request.queue(mSendBuffer, mSendBuffer.capacity()))
            mDeviceConnection.requestWait();
        // When queue fails, the request is closed without waiting and the caller gets no
        // indication.
        request.close();
    }

    @Override
    void setCommSettings(BaudRate baudRate, DataBits dataBit, ParityOption parityOption,
            StopBits stopBit, boolean guaranteed)
    {
        // Nothing happens when guaranteed is false and all four values match the stored ones, e.g.
        // asking again for the current 9600, 8-bit, no-parity, one-stop-bit settings.
        if (guaranteed || mBaudRate != baudRate || mDataBit != dataBit
                || mParityOption != parityOption || mStopBit != stopBit)
        {
            // Parks the reader thread once its current bulk read returns, so reading pauses while
            // the settings requests are sent.
            mPauseRead = true;
            // wait a little bit
            try
            {
                Thread.sleep(mPollInterval);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            mDeviceConnection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 3, // request
                    getBaudValue(baudRate), 0, null, 0, 100);
            mDeviceConnection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 1, // request
                    0x202, 0, null, 0, 100);
            mDeviceConnection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 1, // request
                    0x101, 0, null, 0, 100);
            mDeviceConnection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 4, // request
                    getDataValue(dataBit, parityOption, stopBit), 0, null, 0, 100);

            mDeviceConnection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 2, // request
                    0x0, 0, null, 0, 100);
            mDeviceConnection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 6, // request
                    0x0, 0, null, 0, 100);
            mDeviceConnection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 6, // request
                    0x0, 0, null, 0, 100);
            // Stored after the transfers whatever their results, so the next call compares against
            // these values.
            mBaudRate = baudRate;
            mDataBit = dataBit;
            mParityOption = parityOption;
            mStopBit = stopBit;

            mPauseRead = false;
        }
    }

    @Override
    void sendBreak(int duration)
    {
        // Pauses the reader as setCommSettings does, but waits a fixed 100 ms instead of the poll
        // interval.
        mPauseRead = true;
        // wait a little bit
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // The current line value is reused so only bit 14 differs: with the defaults, 8 is sent as
        // 16392 (16384 | 8), held for duration milliseconds, then sent as 8 again; the first
        // request has a 2 ms timeout.
        int value = getDataValue(mDataBit, mParityOption, mStopBit);
        mDeviceConnection.controlTransfer(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 4, // request
                (1 << 14) | value, 0, null, 0, 2);

        try
        {
            // duration must not be negative, because Thread.sleep throws IllegalArgumentException
            // for it.
            Thread.sleep(duration);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        mDeviceConnection.controlTransfer(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 4, // request
                value, 0, null, 0, 100);
        mPauseRead = false;
    }

    /**
     * Reads two bytes from start as an unsigned 16-bit value, so start + 1 must lie inside the
     * array. Each negative byte gets 256 added, e.g. {-1, 1} gives 1*256 + 255 = 511 little-endian
     * or 255*256 + 1 = 65281 big-endian.
     */
    static int byte2int2(byte[] convertByte, int start, boolean bigEndian)
    {
        int byte0, byte1, out;
        if (convertByte[start + 0] < 0)
            byte0 = convertByte[start + 0] + 256;
        else
            byte0 = convertByte[start + 0];
        if (convertByte[start + 1] < 0)
            byte1 = convertByte[start + 1] + 256;
        else
            byte1 = convertByte[start + 1];
        if (bigEndian == false)
            out = byte1 * 256 + byte0;
        else
            out = byte0 * 256 + byte1;
        return out;
    }

    @Override
    void receivedData(byte[] data)
    {
        // Data that arrives before connect assigns mAdapter, such as during init, is dropped.
        if (mAdapter != null)
        {
            if (SlickUSB2Serial.DEBUG)
                System.err.println("FTDI data length: " + data.length + " received data: "
                        + SlickUSB2Serial.convertByte2String(data));
            mAdapter.receivedData(data);
        }
    }

    /**
     * Same loop as the base class, except for removing the two-byte header and skipping the sleep
     * when the interval is not positive.
     */
    @Override
    public void run()
    {
        while (mKeepRunning)
        {
            try
            {
                int received = mDeviceConnection.bulkTransfer(mEndpointIn, mReceiveBuffer.array(),
                        MAX_PAYLOAD, 1000);
                // A read of exactly 2 bytes has no payload and is ignored; a 10-byte read delivers
                // indices 2 to 9, eight bytes.
                if (received > 2)
                {
                    // skip the 2 leading status bytes
                    receivedData(Arrays.copyOfRange(mReceiveBuffer.array(), 2, received));
                    // Thread.sleep rejects negative values, and an interval of zero or less skips
                    // the sleep entirely.
                    if (mPollInterval > 0)
                    {
                        try
                        {
                            Thread.sleep(mPollInterval);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                // setCommSettings and sendBreak set this flag; the thread waits here in 100 ms
                // steps until they clear it.
                while (mPauseRead)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
            catch (Exception e)
            {
                // Exceptions, such as from a null connection, are printed and polling continues
                // until mKeepRunning is false.
                e.printStackTrace();
            }
        }
    }
}
