/*
 * Static entry point that finds attached adapters, asks for USB permission and hands each granted
 * device to a Prolific or FTDI driver object. initialize must run first: it fetches the
 * UsbManager, builds the permission PendingIntent, disconnects devices left from a previous run
 * and registers mUsbReceiver. autoConnect, connectProlific and connectFTDI store a listener and a
 * connection type in static fields, then request permission for one device. The receiver's
 * permission branch calls connectAdapter, which uses those fields to pick the driver and keeps it
 * if connect succeeds. These shared fields track only one pending request at a time.
 */
package zennotor.apps.usb2seriallib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public final class SlickUSB2Serial {
	
	public static final String VERSION = "1.7";
	
    static final int DEFAULT_TABLELENGTH = 256;
    /**
     * Turns on the hex dumps that USB2SerialAdapter prints for received data.
     */
    public static boolean DEBUG = true;
    
	private static UsbManager mManager;
    /**
     * Holds drivers whose connect succeeded; a detach broadcast removes an entry, and initialize
     * clears the list.
     */
    private static ArrayList<CustomUsbDevice> mConnectedDevices = new ArrayList<CustomUsbDevice>();
    private static final String TAG = "SlickUSB2Serial";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static PendingIntent mPermissionIntent;
    /**
     * Holds the listener for the pending permission request: it is set just before
     * requestPermission and cleared when the answer arrives, so a second connect call made before
     * then replaces it.
     */
    private static AdapterConnectionListener mTempListener;
    /**
     * 0 picks the driver from vendor and product ids, 1 forces Prolific and 2 forces FTDI;
     * connectAdapter reads it when permission is granted.
     */
    private static int mConnectionType = 0;
    /**
     * -1 means no id filter; connectSpecific filters only when both ids are set.
     */
    private static int mConnectionVendorId = -1;
    private static int mConnectionProductId = -1;
    /**
     * Milliseconds handed to each driver at construction, so setPollingInterval affects only
     * adapters connected afterwards.
     */
    private static int mPollInterval = 100;
    
    SlickUSB2Serial(){}
 
    /**
     * Calling this again disconnects and forgets every device from the earlier session; an
     * exception from one disconnect is printed so the rest still run.
     */
    public static final void initialize(Context context) {
    	
		mManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		
		int N = mConnectedDevices.size();
		if(N > 0) 
		{
			if(DEBUG)
				Log.d(TAG, "cleaning old devices");
			
			for(int i = 0; i < N; i++)
			{
				try
				{
					mConnectedDevices.get(i).disconnect();
				}
				catch(Exception e) {e.printStackTrace();}
			}
			
			mConnectedDevices.clear();
		}
			
		IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);       
        context.registerReceiver(mUsbReceiver, filter);
	}
	
	/**
	 * Unregisters the receiver and prints, rather than throws, if it was not registered; then it
	 * disconnects every device. Entries stay in the list until the next initialize clears them.
	 */
	public static final void cleanup(Context context)
	{
		try
		{
			context.unregisterReceiver(mUsbReceiver);	
		}
		catch(Exception e) { e.printStackTrace(); }
		
		for(int i = 0; i < mConnectedDevices.size(); i++)
		{
			mConnectedDevices.get(i).disconnect();
		}
	}
	
	/**
	 * Resets the type and ids so connectAdapter picks the driver from the device ids, then
	 * requests permission for the first supported device not already connected, in the map's
	 * iteration order. Reports error 0 when nothing is plugged in and error 4 when no free
	 * supported device exists.
	 */
	public static final void autoConnect(AdapterConnectionListener listener)
	{
		mConnectionType = 0;
		mConnectionVendorId = -1;
		mConnectionProductId = -1;
		// Find a connected and known device!
		
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		int N = deviceList.size();
		if(N != 0) 
		{
			String[] keys = new String[N];
			UsbDevice possDev = null;
			deviceList.keySet().toArray(keys);
			
			for(int i=0; i<N; i++) 
			{
				UsbDevice device = deviceList.get(keys[i]);
				// check if the connected adapter is known!
				if(isSupportedAdapter(device))
				{
					boolean deviceAlreadyConnected = false;
					
					int M = mConnectedDevices.size();
					for(int j = 0; j < M; j++)
					{
						// Devices are matched to connected drivers by getDeviceId.
						if(mConnectedDevices.get(j).mDevice.getDeviceId() == device.getDeviceId())
						{
							deviceAlreadyConnected = true;
							break;
						}
					}
					
					if(!deviceAlreadyConnected)
					{
						possDev = device;
						break;
					}
				}
			}
			
			if(possDev != null)
			{
				mTempListener = listener;
				mManager.requestPermission(possDev, mPermissionIntent);
			}
			else
			{
				Log.d(TAG, "No known devices found!");
				listener.onAdapterConnectionError(4, "No known devices found!");
			}
		}
		else {
			Log.d(TAG, "No adapters are plugged in!");
			listener.onAdapterConnectionError(0, "No adapters are plugged in!");
		}
	}
	
	public static final void setPollingInterval(int interval)
	{
		mPollInterval = interval;
	}
	
	public static final void connectProlific(AdapterConnectionListener listener)
	{
		connectProlific(listener, -1, -1);
	}
	
	/**
	 * Ids of -1, as the one-argument form passes, accept any attached device.
	 */
	public static final void connectProlific(AdapterConnectionListener listener, int vendorId, int productId)
	{
		mConnectionType = 1;
		mConnectionVendorId = vendorId;
		mConnectionProductId = productId;
		connectSpecific(listener);
	}
	
	public static final void connectFTDI(AdapterConnectionListener listener)
	{
		connectFTDI(listener, -1, -1);
	}
	
	public static final void connectFTDI(AdapterConnectionListener listener, int vendorId, int productId)
	{
		mConnectionType = 2;
		mConnectionVendorId = vendorId;
		mConnectionProductId = productId;
		connectSpecific(listener);
	}
	
	/**
	 * Unlike autoConnect, this does not call isSupportedAdapter: with no id filter, the first
	 * attached device not already connected is chosen, whatever it is. Both failure cases report
	 * error code 0.
	 */
	private static final void connectSpecific(AdapterConnectionListener listener) 
	{
		// Find a connected and known device!
		
		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		int N = deviceList.size();
		
		if(N != 0)
		{
			String[] keys = new String[N];
			UsbDevice possDev = null;
			deviceList.keySet().toArray(keys);
			
			for(int i=0; i<N; i++) 
			{
				UsbDevice device = deviceList.get(keys[i]);
				
				// The filter applies only when both ids are set; a single -1 turns it off.
				if(mConnectionVendorId != -1 && mConnectionProductId != -1)
				{
					// a special vendor id, product id was given, find that one!
					if(device.getVendorId() != mConnectionVendorId || device.getProductId() != mConnectionProductId)
					{
						// this is not what we were looking for
						continue;
					}
				}
				
				// get here and we have a possible device! lets make sure its not already connected!
				boolean deviceAlreadyConnected = false;
				
				int M = mConnectedDevices.size();
				for(int j = 0; j < M; j++)
				{
					if(mConnectedDevices.get(j).mDevice.getDeviceId() == device.getDeviceId())
					{
						deviceAlreadyConnected = true;
						break;
					}
				}
				
				if(!deviceAlreadyConnected)
				{
					possDev = device;
					break;
				}
			}
			
			if(possDev != null)
			{
				mTempListener = listener;
				mManager.requestPermission(possDev, mPermissionIntent);
			}
			else
			{
				Log.d(TAG, "No available devices!");
				listener.onAdapterConnectionError(0, "No available devices!");
			}
			
		} else {
			Log.d(TAG, "No adapters are plugged in!");
			listener.onAdapterConnectionError(0, "No adapters are plugged in!");
		}
	}
	
	/**
	 * These three pairs are the ones connectAdapter maps to drivers: the first two to Prolific and
	 * the last to FTDI.
	 */
	private static final boolean isSupportedAdapter(UsbDevice device)
	{
		int vendor = device.getVendorId();
		int prod = device.getProductId();
		// 0x067b and 0x2303 is vendor and product id for prolific usb2serial adapter
		if((vendor == 0x067b && prod == 0x2303) ||
				(vendor == 0x05ad && prod == 0x0fba) ||
				(vendor == 0x0403 && prod == 0x6001))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * With type 0 and ids outside the three known pairs, no driver is made and the listener hears
	 * nothing; types 1 and 2 use their driver whatever the ids. A driver is kept only when connect
	 * returns true, and connect reports its own errors.
	 */
	private static final void connectAdapter(UsbDevice device, AdapterConnectionListener listener)
	{
		CustomUsbDevice connectDevice = null;
		
		switch(mConnectionType)
		{
		case 0:
			int vendor = device.getVendorId();
			int prod = device.getProductId();
			if((vendor == 0x067b && prod == 0x2303) ||
					(vendor == 0x05ad && prod == 0x0fba))
			{
				connectDevice = new Prolific(listener, mManager, mPollInterval);
			}
			else if(vendor == 0x0403 && prod == 0x6001)
			{
				connectDevice = new FTDI(listener, mManager, mPollInterval);
			}
			break;
		case 1:
			connectDevice = new Prolific(listener, mManager, mPollInterval);
			break;
		case 2:
			connectDevice = new FTDI(listener, mManager, mPollInterval);
			break;
		}
		
		if(connectDevice != null)
		{
			if(connectDevice.connect(device))
				mConnectedDevices.add(connectDevice);
		}
	}
	
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Each newly attached device gets a permission request at once. On grant,
            // connectAdapter runs with the connection type left by the last connect call and with
            // mTempListener, which is null if that call's answer already arrived.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                mManager.requestPermission(device, mPermissionIntent);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                
                String devName = device.getDeviceName();
                int N = mConnectedDevices.size();
                for(int i = 0; i < N; i++)
                {
					CustomUsbDevice dev = mConnectedDevices.get(i);
					// Devices are matched by name. The loop stops at the first match, which also
					// keeps the stale count N from indexing past the shortened list.
					if(devName.equals(dev.mDevice.getDeviceName()))
					{
						dev.disconnect();
						mConnectedDevices.remove(i);
						break;
					}
				}
            } else if (ACTION_USB_PERMISSION.equals(action)) {
            	// On grant with a device present, the stored listener is used and then cleared; on
            	// denial it is only cleared, so the listener gets no callback.
            	synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null)
                        {
                        	connectAdapter(device, mTempListener);
                        	mTempListener = null;
                        }
                    } 
                    else 
                    {
                    	Log.d(TAG, "permission denied for device " + device);
                    	mTempListener = null;
                    }
                }
            }
        }
    };
    
	/**
	 * @param buf     bytes to be converted to a string with hex bytes
	 * @return  "ad 00 ff "
	 */
	final private static String byteBuf2String(byte[] buf, int start, int len) {
		// Reads len bytes from start; negative bytes have 256 added before the table lookup, so
		// {10, -1} becomes 10 and 255 and gives "0a ff ".
		StringBuffer revBuf = new StringBuffer();
		
	    for (int i = start+0; i < len+start; i++) {
	    	int num = (buf[i]<0?buf[i]+256:buf[i]);
	    	String add = convertTable[num];
	    	revBuf.append(add);
	    }
	    return revBuf.toString();
	}
    
    /**
     * One entry per unsigned byte value, filled by the static block below. This initializer runs
     * first because it comes earlier in the source.
     */
    private final static String[] convertTable = new String[DEFAULT_TABLELENGTH];	

    public static final String convertByte2String(byte[] value){
		return byteBuf2String(value, 0, value.length);
	}
    
    static {
		// Values below 16 get a leading zero so every entry is two hex digits and a space.
		for (int i = 0; i < 16; i++) {
			convertTable[i] = "0" + Integer.toHexString(i) + " ";
		}
		for (int i = 16; i < DEFAULT_TABLELENGTH; i++) {
			convertTable[i] = Integer.toHexString(i) + " ";
		}
	}
	
	/**
	 * List of supported baud rates
	 */
	public enum BaudRate {
		BAUD_300,BAUD_600,BAUD_1200,BAUD_2400,BAUD_4800,BAUD_9600,BAUD_14400,BAUD_19200,BAUD_38400,BAUD_57600,BAUD_115200,BAUD_230400,BAUD_460800
	};
	
	/**
	 * List of supported data bits
	 */
	public enum DataBits {
		DATA_7_BIT, DATA_8_BIT
	};

	/**
	 * List of supported parity options
	 */
	public enum ParityOption {
		PARITY_NONE, PARITY_ODD, PARITY_EVEN
	};

	/**
	 * List of supported stop bits
	 */
	public enum StopBits {
		STOP_1_BIT, STOP_2_BIT
	};
    
    /**
     * Labels follow the order of the BaudRate constants, thirteen of each, so a constant's ordinal
     * indexes its label; the three arrays below match their enums the same way.
     */
    public final static String[] BAUD_RATES = {
    	"300", "600", "1200", "2400", "4800", "9600",  
    	"14400", "19200", "38400", "57600", "115200", 
    	"230400", "460800" 
    };
    
	public final static String[] DATA_BITS = {
		"7 bit", "8 bit"	
	};

	public final static String[] PARITY_OPTIONS = {
		"None", "Odd", "Even"
	};
    
	public final static String[] STOP_BITS = {
		"1 bit", "2 bit"
	};
}
