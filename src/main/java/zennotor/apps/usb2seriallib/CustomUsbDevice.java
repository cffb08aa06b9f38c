/*
 * Base for USB-to-serial drivers: a subclass opens the device in connect, then init starts a
 * background thread whose run loop polls the bulk IN endpoint and passes each chunk to
 * receivedData. The current line settings live in four fields that default to 9600 baud, 8 data
 * bits, no parity and one stop bit. Two volatile flags let other threads stop the loop through
 * disconnect, or park it through mPauseRead while control transfers are sent.
 */
package zennotor.apps.usb2seriallib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;

abstract class CustomUsbDevice implements Runnable
{
    private static final String TAG = "CustomUsbDevice";

    protected UsbManager mManager;
    protected UsbDevice mDevice;
    protected UsbInterface mInterface;
    protected UsbDeviceConnection mDeviceConnection;
    protected USB2SerialAdapter mAdapter;
    protected UsbEndpoint mEndpointIn;
    protected UsbEndpoint mEndpointOut;
    protected AdapterConnectionListener mListener;
    protected ByteBuffer mSendBuffer;
    protected ByteBuffer mReceiveBuffer;
    protected UsbRequest mReceiveRequest;
    /**
     * Milliseconds the reader sleeps after each read that returned data.
     */
    protected int mPollInterval;

    /**
     * Volatile so that the false written by disconnect on another thread is seen by the reader
     * loop.
     */
    protected volatile boolean mKeepRunning = true;

    protected BaudRate mBaudRate = BaudRate.BAUD_9600;
    protected DataBits mDataBit = DataBits.DATA_8_BIT;
    protected ParityOption mParityOption = ParityOption.PARITY_NONE;
    protected StopBits mStopBit = StopBits.STOP_1_BIT;

    /**
     * Both the receive buffer size and the length asked for by each bulk read, so one read never
     * delivers more than 4096 bytes.
     */
    public static final int MAX_PAYLOAD = 4096;

    /**
     * While true, the reader loop idles in 100 ms sleeps after its current transfer instead of
     * reading.
     */
    protected volatile boolean mPauseRead = false;

    CustomUsbDevice(AdapterConnectionListener listener, UsbManager manager, int poll)
    {
        mListener = listener;
        mManager = manager;
        mPollInterval = poll;
        mReceiveBuffer = ByteBuffer.allocate(MAX_PAYLOAD);
        mReceiveBuffer.clear();
    }

    int getVendorId()
    {
        // -1 means connect has not attached a device.
        return (mDevice != null) ? mDevice.getVendorId() : -1;
    }

    int getProductId()
    {
        return (mDevice != null) ? mDevice.getProductId() : -1;
    }

    BaudRate getBaudRate()
    {
        return mBaudRate;
    }

    DataBits getDataBit()
    {
        return mDataBit;
    }

    ParityOption getParityOption()
    {
        return mParityOption;
    }

    StopBits getStopBit()
    {
        return mStopBit;
    }

    /**
     * mDeviceConnection and mEndpointIn must be set first, because the new thread uses them at
     * once; each call starts one more reader thread.
     */
    protected void init()
    {
        new Thread(this).start();
    }

    @Override
    public void run()
    {
        while (mKeepRunning)
        {
            try
            {
                // Blocks up to 1000 ms; a timeout or error gives a count of zero or less, so the
                // loop just goes round again, which also lets it notice mKeepRunning and
                // mPauseRead.
                int received = mDeviceConnection.bulkTransfer(mEndpointIn, mReceiveBuffer.array(),
                        MAX_PAYLOAD, 1000);
                if (received > 0)
                {
                    // Copied so the callee gets exactly the received bytes and is unaffected when
                    // the next read overwrites the shared buffer.
                    receivedData(Arrays.copyOf(mReceiveBuffer.array(), received));
                    try
                    {
                        Thread.sleep(mPollInterval);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt does not end the loop; only mKeepRunning does.
                        e.printStackTrace();
                    }
                }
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
                // Any exception, such as one from a null connection, is printed and polling goes
                // on.
                e.printStackTrace();
            }
        }
    }

    void disconnect()
    {
        // Only stops the reader, which exits once its current transfer returns, up to 1000 ms
        // later; the connection stays open.
        mKeepRunning = false;
    }

    abstract boolean connect(UsbDevice device);

    abstract void receivedData(byte[] data);

    abstract void sendData(byte[] data);

    abstract void setCommSettings(BaudRate baudRate, DataBits dataBit, ParityOption parityOption,
            StopBits stopBit, boolean guaranteed);

    abstract void sendBreak(int duration);
}
