package zennotor.apps.usb2seriallib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.android.to.UsbSerialTO;
import com.milerio.datareader.usbserial.UsbSerial;

import java.util.HashMap;

@SuppressLint("NewApi")
public class UsbSerialOfficial implements UsbSerial, Datasource.Info, AdapterConnectionListener
{
	public static final String TYPE = "UsbSerial";
	private static final String TAG = "GetBlue-USB";
	private static final int READ_TIMEOUT = 1000;

	private UsbManager manager;
	private UsbSerialTO configuration;
	private Context context;
	private CustomUsbDevice deviceSlick;
	private UsbDevice device;
	private String lastErrorMessage;

	public UsbSerialOfficial(Context context, UsbSerialTO config)
	{
		this.context = context;
		this.manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		this.deviceSlick = null;
		this.device = null;
		this.lastErrorMessage = null;
		this.configuration = config;
		if (this.configuration.getChip() == Chip.FTDI)
			this.deviceSlick = new FTDI(this, this.manager, 100);
		else
			this.deviceSlick = new Prolific(this, this.manager, 100);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Registered for the object's lifetime; dispose must be called to unregister it.
		this.context.registerReceiver(usbDeviceDetached, filter);
	}

	@Override
	public void dispose() throws DatasourceException
	{
		// Unregister Usb detached listener
		this.context.unregisterReceiver(this.usbDeviceDetached);
		this.closeConnection();
	}

	private UsbDevice findUsbDevice()
	{
		HashMap<String, UsbDevice> devices = this.manager.getDeviceList();
		if (devices.size() == 0)
			return null;

		for (UsbDevice device : devices.values())
		{
			// Matches the cached instance or the configured vendor/product IDs. With several
			// identical adapters, the first one in the map wins.
			if (device == this.device || device.getVendorId() == this.configuration.getVendorId() && device.getProductId() == this.configuration.getProductId())
				return device;
		}
		return null;
	}

	@Override
	public String getName()
	{
		return this.configuration.getName();
	}

	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public Datasource.Info getInfo()
	{
		return this;
	}

	@Override
	public int getStatus()
	{
		UsbDevice device = this.findUsbDevice();
		if (device == null)
			return 10;

		if (!this.manager.hasPermission(device))
			return 110;

		// openConnection depends on this side effect: the found device is cached here and then
		// passed to connect.
		this.device = device;
		return 210;
	}
	
	@Override
	public void openConnection() throws DatasourceException
	{
		// Status codes rise with readiness (10 no device, 110 no permission, 210 ready), so
		// anything below 210 is rejected.
		if (this.getStatus() < 210)
			throw new DatasourceException(90);
		
		// The driver's own read thread must not start: it would take the first data from read().
		this.deviceSlick.mKeepRunning = false;
		boolean connected = this.deviceSlick.connect(this.device);
		if (!connected)
			throw new DatasourceException(101, this.lastErrorMessage);

		this.setCommunication();
	}

	@Override
	public void closeConnection()
	{
		// Fields are nulled after closing, so repeated calls do nothing. The interface is released
		// before the connection closes.
		if (this.deviceSlick.mDeviceConnection != null)
		{
			if (this.deviceSlick.mInterface != null)
			{
				this.deviceSlick.mDeviceConnection.releaseInterface(this.deviceSlick.mInterface);
				deviceSlick.mInterface = null;
			}
			this.deviceSlick.mDeviceConnection.close();
			this.deviceSlick.mDeviceConnection = null;
		}
	}

	@Override
	public boolean isConnected() throws DatasourceException
	{
		return this.deviceSlick.mDeviceConnection != null && this.deviceSlick.mDeviceConnection.getFileDescriptor() != -1;
	}

	@Override
	public int read(byte[] buff, int offset, int len) throws DatasourceException
	{
		// FTDI device Read has a different format
		int startDataPos = 0;
		if (this.deviceSlick instanceof FTDI)
			startDataPos = 2;

		return this.readData(buff, offset, len, startDataPos);
	}

	@Override
	public void write(byte[] buff, int offset, int len) throws DatasourceException
	{
		byte[] data = buff;
		// Check if we need to send only a part of the array
		if (buff != null && len >= 0 && (offset > 0 || len < buff.length))
		{
			data = new byte[len];
			System.arraycopy(buff, offset, data, 0, len);
		}
		this.deviceSlick.sendData(data);
	}

	@Override
	public void onAdapterConnected(USB2SerialAdapter adapter)
	{
	}

	@Override
	public void onAdapterConnectionError(int error, String msg)
	{
		this.lastErrorMessage = msg;
	}

	private int readData(byte[] buff, int offset, int len, int startDataPos) throws DatasourceException
	{
		// Attempts to read data continuously as long as we are connected to the
		// device. We also must determine whether we are pausing the read loop
		int dataRead = -1;
		UsbDeviceConnection connection = this.deviceSlick.mDeviceConnection;
		UsbEndpoint endpoint = this.deviceSlick.mEndpointIn;
		byte[] data = new byte[4096];
		while (connection != null && connection.getFileDescriptor() != -1)
		{
			if (this.deviceSlick.mPollInterval > 0)
			{
				try
				{
					Thread.sleep(this.deviceSlick.mPollInterval);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return dataRead;
				}
			}

			while (this.deviceSlick.mPauseRead)
			{
				try
				{
					Thread.sleep(this.deviceSlick.mPollInterval);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return dataRead;
				}
			}

			// No more is asked of the device than buff can take, so no received byte is dropped.
			int received = connection.bulkTransfer(endpoint, data, Math.min(data.length, len + startDataPos), READ_TIMEOUT);
			// FTDI reads start with two header bytes, so a transfer of only those bytes counts as
			// no data and the loop polls again.
			if (received > startDataPos)
			{
				// We've received data from the device
				int copied = received - startDataPos <= len ? received - startDataPos : len;
				System.arraycopy(data, startDataPos, buff, offset, copied);
				dataRead = copied;
				break;
			}
		}

		// Stays -1 only when the connection is null or closed, or the thread is interrupted while
		// sleeping. Otherwise the loop blocks until
		// data arrives, retrying after each 1000 ms timeout.
		return dataRead;
	}

	private boolean setCommunication()
	{
		if (this.configuration == null)
		{
			Log.w(TAG, "Configuration is null!");
			return false;
		}
		
		// Settings are mapped by ordinal, so both enum families must list their values in the same
		// order. Reordering either one silently changes the setting or throws
		// ArrayIndexOutOfBoundsException.
		SlickUSB2Serial.BaudRate baudRate = SlickUSB2Serial.BaudRate.values()[this.configuration.getBaudRate().ordinal()];
		SlickUSB2Serial.DataBits dataBit = SlickUSB2Serial.DataBits.values()[this.configuration.getDataBits().ordinal()];
		SlickUSB2Serial.ParityOption parityOption = SlickUSB2Serial.ParityOption.values()[this.configuration.getPartiyOptions().ordinal()];
		SlickUSB2Serial.StopBits stopBit = SlickUSB2Serial.StopBits.values()[this.configuration.getStopBits().ordinal()];
		this.deviceSlick.setCommSettings(baudRate, dataBit, parityOption, stopBit, false);
		
		return true;
	}

	private BroadcastReceiver usbDeviceDetached = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			UsbDevice deviceDetached = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			// Devices are compared by ID, not reference. Only the connection is closed; the
			// receiver stays registered until dispose.
			if (UsbSerialOfficial.this.device != null && UsbSerialOfficial.this.device.getDeviceId() == deviceDetached.getDeviceId())
				UsbSerialOfficial.this.closeConnection();
		}
	};
}
