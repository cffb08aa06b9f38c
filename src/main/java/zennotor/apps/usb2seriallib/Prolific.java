/*
 * Drives one USB-to-serial adapter through Android's USB host API. connect claims the first
 * interface with both a bulk in and a bulk out endpoint, runs init and wraps itself in a
 * USB2SerialAdapter for the listener. Settings travel as a seven-byte block: four baud bytes, then
 * a stop bit, a parity and a data bit byte. setCommSettings builds that block and compares it with
 * mCurrentSettings to skip repeats. connect must succeed before sendData, receivedData or
 * setCommSettings, because they use the connection, endpoints and adapter it sets.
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

final class Prolific extends CustomUsbDevice {

	private static final String TAG = "Prolific";
	
	/**
	 * Last seven settings bytes read from or sent to the device, in the layout setCommSettings
	 * builds; readCommSettings replaces it during init, and later requests are compared against
	 * it.
	 */
	private byte[] mCurrentSettings = new byte[7];
	
	Prolific(AdapterConnectionListener listener, UsbManager manager, int pollInterval)
	{
		super(listener, manager, pollInterval);
	}
	
	@Override
	protected void init() {
		super.init();
		
		
		// Fixed vendor writes with no data stage and a 100 ms timeout each; their return values
		// are not used.
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x0404, 0, null, 0, 100);
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x0404, 1, null, 0, 100);
		mDeviceConnection.controlTransfer(0x40, 0x01, 0, 1, null, 0, 100);       
		mDeviceConnection.controlTransfer(0x40, 0x01, 1, 0, null, 0, 100);             
		mDeviceConnection.controlTransfer(0x40, 0x01, 2, 0x44, null, 0, 100);               
		
		// Reading first lets the following call, with force false, skip every transfer when the
		// device already holds the settings in the inherited fields.
		readCommSettings();
		setCommSettings(mBaudRate, mDataBit, mParityOption, mStopBit, false);
	}
	
	/**
	 * Returns a new four-byte array for the first four slots of the settings block; bytes a case
	 * does not set stay zero, and a rate without a case gets the same bytes as BAUD_9600.
	 */
	private byte[] getBaudBytes(BaudRate baud)
	{	
		byte[] buffer = null;
		switch (baud) {
		case BAUD_300:
			buffer = new byte[4];
			buffer[0] = 0x2C;
			buffer[1] = 0x01;
			break;
			
		case BAUD_600:
			buffer = new byte[4];
			buffer[0] = 0x58;
			buffer[1] = 0x02;
			break;
		
		case BAUD_1200:
			buffer = new byte[4];
			buffer[0] = (byte) 0xB0;
			buffer[1] = 0x04;
			break;
			
		case BAUD_2400:
			buffer = new byte[4];
			buffer[0] = 0x60;
			buffer[1] = 0x09;
			break;
			
		case BAUD_4800:
			buffer = new byte[4];
			buffer[0] = (byte) 0xC0;
			buffer[1] = 0x12;
			break;
			
		case BAUD_9600:
			buffer = new byte[4];
			buffer[0] = (byte) 0x80;
			buffer[1] = 0x25;
			break;
			
		case BAUD_14400:
			buffer = new byte[4];
			buffer[0] = (byte) 0x40;
			buffer[1] = 0x38;
			break;
			
		case BAUD_19200:
			buffer = new byte[4];
			buffer[1] = 0x4B;
			break;
		
		case BAUD_38400:
			buffer = new byte[4];
			buffer[1] = (byte) 0x96;
			break;
			
		case BAUD_57600:
			buffer = new byte[4];
			buffer[1] = (byte) 0xE1;
			break;
			
		case BAUD_115200:
			buffer = new byte[4];
			buffer[1] = (byte) 0xC2;
			buffer[2] = 0x01;
			break;
			
		case BAUD_230400:
			buffer = new byte[4];
			buffer[0] = 0x68;
			buffer[1] = 0x04;
			buffer[3] = (byte) 0x80;
			break;
			
		case BAUD_460800:
			buffer = new byte[4];
			buffer[0] = (byte) 0xD0;
			buffer[1] = 0x02;
			buffer[3] = (byte) 0x80;
			break;
			
		default:
			buffer = new byte[4];
			buffer[0] = (byte) 0x80;
			buffer[1] = 0x25;
			break;
		}
		
		return buffer;
	}
	
	/**
	 * Only DATA_8_BIT maps to 8; any other value, null included, maps to 7.
	 */
	private byte getDataBitByte(DataBits databit)
	{
		if(databit == DataBits.DATA_8_BIT)
			return 0x08;
		else
			return 0x07;
	}
	
	/**
	 * NONE gives 0 and ODD gives 1; EVEN or any other value, null included, gives 2.
	 */
	private byte getParityByte(ParityOption parity)
	{
		if(parity == ParityOption.PARITY_NONE)
			return 0x00;
		else if(parity == ParityOption.PARITY_ODD)
			return 0x01;
		else
			return 0x02;
	}
	
	private byte getStopBitByte(StopBits stopbit)
	{
		if(stopbit == StopBits.STOP_1_BIT)
			return 0x00;
		else
			return 0x02;
	}
	
	/**
	 * Returns true only after an interface with both bulk endpoints is claimed, init has run and
	 * the listener is told. Otherwise the listener, if set, gets error 1 when the device has no
	 * interfaces or error 3 when no interface qualifies.
	 */
	@Override
	boolean connect(UsbDevice device)
	{
		int N = device.getInterfaceCount();
		if(N == 0)
		{
			// no usb interfaces found. error
			if(mListener != null)
				mListener.onAdapterConnectionError(1, "No Usb Interfaces Found!");
			return false;
		}
		
		if(mDeviceConnection != null)
		{
			// Device is already open, close everything so we can start fresh.
			if(mInterface != null)
			{
				mDeviceConnection.releaseInterface(mInterface);
				mInterface = null;
			}
			mDeviceConnection.close();
			mDevice = null;
			mDeviceConnection = null;
		}
		
		// Find and open the interface containing endpoints of type Bulk and
		// direction in and out.
		for(int i = 0; i < N; i++)
		{
			// Try to open this interface
			UsbInterface intf = device.getInterface(i);
			
			// A new connection is opened for each interface tried and is closed again when that
			// interface cannot be claimed or lacks a bulk endpoint in either direction.
			UsbDeviceConnection deviceConnection = mManager.openDevice(device);
			if(deviceConnection != null)
			{
				Log.d(TAG, "open succeeded");
				
				// Passing true asks Android to detach any kernel driver that holds the interface.
				if(deviceConnection.claimInterface(intf, true))
				{
					mDevice = device;
					mDeviceConnection = deviceConnection;
					mInterface = intf;
					mEndpointIn = null;
					mEndpointOut = null;
					// Loop through the interfaces endpoints and look for a bulk in and out
					
					int N1 = mInterface.getEndpointCount();
					
					// When an interface has several bulk endpoints in one direction, the last one
					// found is kept.
					for(int endp = 0; endp < N1; endp++)
					{
						UsbEndpoint endpObj = mInterface.getEndpoint(endp);
						if(endpObj.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
						{
							if(endpObj.getDirection() == 0x80)
							{
								mEndpointIn = endpObj;
							}
							else if(endpObj.getDirection() == 0x00)
							{
								mEndpointOut = endpObj;
							}
						}
					}
					if(mEndpointIn != null && mEndpointOut != null)
					{
						//Connection successful!
						init();
						// The adapter is built after init has applied the settings, so the
						// listener receives a configured device.
						mAdapter = new USB2SerialAdapter(this);
						if(mListener != null)
							mListener.onAdapterConnected(mAdapter);
						return true;
					}
					else
					{
						deviceConnection.close();
					}
				}
				else
				{
					Log.d(TAG, "claim interface failed");
					deviceConnection.close();
				}
			}
		}
		
		if(mListener != null)
			mListener.onAdapterConnectionError(3, "Could not find all necessary endpoints!");
		return false;
	}

	/**
	 * Uses a fresh request bound to the bulk out endpoint chosen in connect, and blocks in
	 * requestWait only when queueing succeeds.
	 */
	@Override
	protected void sendData(byte[] data) {
		// wrap shares the caller's array. The queued transfer is waited on, so the request can be
		// closed once it has finished.
		mSendBuffer = ByteBuffer.wrap(data);
    	UsbRequest usbReq = new UsbRequest();
        usbReq.initialize(mDeviceConnection, mEndpointOut);
        usbReq.setClientData("Send Request");
        if (usbReq.queue(mSendBuffer, mSendBuffer.capacity()))
            mDeviceConnection.requestWait();
        usbReq.close();
	}

	@Override
	void receivedData(byte[] data) {
		// mAdapter is set only once connect has succeeded.
		mAdapter.receivedData(data);
	}

	@Override
	void sendBreak(int ms) {
		
	}
	
	/**
	 * Replaces mCurrentSettings with a new seven-byte array filled by a device-to-host control
	 * read with a 100 ms timeout; any bytes the read does not fill stay zero.
	 */
	void readCommSettings()
	{
		byte[] buffer = new byte[7];
		mDeviceConnection.controlTransfer(0xa1, 0x21, 0, 0, buffer, buffer.length, 100);
		mCurrentSettings = buffer;
	}

	/**
	 * Sends the block in two stages unless it matches mCurrentSettings and force is false.
	 */
	@Override
	void setCommSettings(BaudRate baud, DataBits databit, ParityOption parity,
			StopBits stop, boolean force) {
		
		// For example, BAUD_9600, DATA_8_BIT, PARITY_NONE and STOP_1_BIT give {0x80, 0x25, 0, 0,
		// 0, 0, 8}.
		byte[] buffer = new byte[7];
		byte[] baudBytes = getBaudBytes(baud);
		buffer[0] = baudBytes[0];
		buffer[1] = baudBytes[1];
		buffer[2] = baudBytes[2];
		buffer[3] = baudBytes[3];
		buffer[4] = getStopBitByte(stop);
		buffer[5] = getParityByte(parity);
		buffer[6] = getDataBitByte(databit);
		
		// When the requested bytes equal the last known settings and force is false, this returns
		// with no transfer and no pause.
		if(!force && Arrays.equals(buffer, mCurrentSettings))
		{
			Log.d(TAG, "Settings are the same, no need to change");
			return;
		}
		else
		{
			// mPauseRead is set and the thread sleeps mPollInterval milliseconds before any
			// transfer; an interrupt only prints a stack trace and the change goes ahead.
			mPauseRead = true;
			
			try {
				Thread.sleep(mPollInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			buffer[4] = mCurrentSettings[4];
			buffer[5] = mCurrentSettings[5];
			buffer[6] = mCurrentSettings[6];
			
			// Apply the new baud rate with the current stop bit, parity and data bit settings first.
			mDeviceConnection.controlTransfer(0x21, 0x20, 0, 0, buffer, buffer.length, 100);
			
			mDeviceConnection.controlTransfer(0x21, 0x22, 0x3, 0, null, 0, 100);
			
			mDeviceConnection.controlTransfer(0x21, 0x22, 0x3, 0, null, 0, 100);
			
			buffer[4] = getStopBitByte(stop);
            buffer[5] = getParityByte(parity);
            buffer[6] = getDataBitByte(databit);

			// Send the final settings to the adapter.
			mDeviceConnection.controlTransfer(0x21, 0x20, 0, 0, buffer, buffer.length, 100);
		
			mDeviceConnection.controlTransfer(0x40, 0x01, 0, 0, null, 0, 100);
			
			// The fields and mCurrentSettings take the requested values only after every transfer
			// is sent, so a repeat call with the same arguments and force false returns early.
			// mPauseRead is cleared last.
			mBaudRate = baud;
			mDataBit = databit;
			mParityOption = parity;
			mStopBit = stop;
			mCurrentSettings = buffer;
			mPauseRead = false;
		}
		
	}

}
