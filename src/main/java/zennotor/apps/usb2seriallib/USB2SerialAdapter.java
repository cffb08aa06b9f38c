/*
 * Public handle an application gets for one connected device. It caches the device id, forwards
 * sends, breaks and settings changes to the driver object, and reads settings and ids back from
 * it. The driver pushes incoming bytes in through receivedData, which hands them to the
 * DataListener set by setDataListener.
 */
package zennotor.apps.usb2seriallib;

import zennotor.apps.usb2seriallib.SlickUSB2Serial.BaudRate;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.DataBits;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.ParityOption;
import zennotor.apps.usb2seriallib.SlickUSB2Serial.StopBits;

public final class USB2SerialAdapter 
{
	private CustomUsbDevice mDevice;
	private DataListener mListener;
	private int mDeviceId;
	
	USB2SerialAdapter(CustomUsbDevice device)
	{
		mDevice = device;
		// Read once from the driver's UsbDevice, so the driver must hold its device when this is
		// built, as connect ensures.
		mDeviceId = mDevice.mDevice.getDeviceId();
	}
	
	final void receivedData(byte[] data)
	{
		// With DEBUG on, each chunk is printed to standard error as hex; with no listener set, the
		// data is dropped.
		if(SlickUSB2Serial.DEBUG)
			System.err.println("length: " + data.length +" receivedData: " + SlickUSB2Serial.convertByte2String(data));
		if(mListener != null)
			mListener.onDataReceived(mDeviceId, data);
	}
	
	/**
	 * Set the listening interface for notification of data received from the usb serial adapter
	 * @param listener
	 */
	public final void setDataListener(DataListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Interface used to get notification when the usb serial adapter has data ready
	 * to be read.
	 *
	 */
	public interface DataListener{
		public void onDataReceived(int deviceId, byte[] data);
	}
	
	public final void sendData(byte[] data)
	{
		mDevice.sendData(data);
	}
	
	public final void sendBreak(int millis)
	{
		mDevice.sendBreak(millis);
	}
	
	public final int getDeviceId()
	{
		return mDeviceId;
	}
	
	public final int getVendorId()
	{
		return mDevice.getVendorId();
	}
	
	public final int getProductId()
	{
		return mDevice.getProductId();
	}
	
	public final BaudRate getBaudRate()
	{
		return mDevice.getBaudRate();
	}
	
	public final DataBits getDataBit()
	{
		return mDevice.getDataBit();
	}
	
	public final ParityOption getParityOption()
	{
		return mDevice.getParityOption();
	}
	
	public final StopBits getStopBit()
	{
		return mDevice.getStopBit();
	}
	
	public void setCommSettings(BaudRate baud, DataBits databit, ParityOption parity, StopBits stop)
	{
		// Passes force false, so a request equal to the driver's last known settings may be
		// skipped.
		mDevice.setCommSettings(baud, databit, parity, stop, false);
	}
}
