/*
 * Adapts the gerdavax LocalBluetoothDevice library to TBluetoothAdapter, which the factory uses
 * for SDK levels below 5. Queries go straight to the local device, with address and name fetched
 * lazily and cached, and library exceptions are either printed or rethrown as TBluetoothException.
 * Discovery wraps the caller's listener in ListenerMapping, which turns each reported address into
 * a device through getRemoteDevice. Server mode, insecure connections and restart are refused.
 */
package com.milerio.bluetooth.android.sdk1x;

import android.content.Context;
import android.util.Log;

import com.milerio.bluetooth.TBluetoothAdapter;
import com.milerio.bluetooth.TBluetoothDevice;
import com.milerio.bluetooth.TBluetoothDiscoveryListener;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.TBluetoothServer;
import com.milerio.bluetooth.android.AndroidBluetoothAdapter;

import it.gerdavax.android.bluetooth.LocalBluetoothDevice;
import it.gerdavax.android.bluetooth.LocalBluetoothDeviceListener;
import it.gerdavax.android.bluetooth.RemoteBluetoothDevice;

import java.util.ArrayList;

/** Class GerdavaxBluetoothAdapter extends the TBluetoothAdapter interface.
 * @see com.milerio.bluetooth.TBluetoothAdapter
 * The bluetooth adapter is the local device.
 */
public class GerdavaxBluetoothAdapter extends AndroidBluetoothAdapter {

	private final static String LOG_TASK = "TEC-IT Bluetooth";

	// Local Bluetooth device instance.
	private LocalBluetoothDevice adapter;

	private String name;
	private String address;

	public GerdavaxBluetoothAdapter(Context ctx) throws Exception {
		super(ctx);
		// Any failure to initialise the library propagates out of the constructor, so the factory
		// wraps it as an adapter creation error.
		adapter = LocalBluetoothDevice.initLocalDevice(ctx);
		name = null;
		address = null;
	}

	@Override
	public void dispose() {
		if (adapter != null) {
			adapter.close();
			adapter = null;
		}
	}

	@Override
	public boolean isServerModeSupported() {
		return false;
	}

	@Override
	public boolean isInsecureConnectionSupported() {
		return false;
	}

	@Override
	public TBluetoothServer createServerSPP(String friendlyName) throws TBluetoothException {
		throw new TBluetoothException("Not yet supported");
	}

	@Override
	public String getAddress() {
		// The value is cached only after a successful lookup; if the lookup throws, the field
		// stays null and the next call tries again.
		if (address == null) {
			try {
				address = adapter.getAddress();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return address;
	}

	@Override
	public String getFriendlyName() {
		// Same lazy caching as getAddress: a failed lookup returns null and is retried on the next
		// call.
		if (name == null) {
			try {
				name = adapter.getName();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return name;
	}

	@Override
	public boolean isEnabled() {
		boolean res = false;

		// Any exception is printed and reported as false, so a failed query looks the same to the
		// caller as a disabled adapter.
		try {
			res = adapter.isEnabled();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	@Override
	public boolean restart(TBluetoothAdapter.RestartListener listener) throws TBluetoothException {
		throw new TBluetoothException("Not yet supported");
	}

	@Override
	public boolean isDiscovering()  throws TBluetoothException {
		try {
			return adapter.isScanning();
		} catch (Exception ex) {
			throw new TBluetoothException("Failed isScanning", ex);
		}
	}

	@Override
	public void setEnabled(boolean value) throws TBluetoothException {
		try {
			adapter.setEnabled(value);
		} catch (Exception ex) {
			throw new TBluetoothException("Failed isEnable", ex);
		}
	}

	@Override
	public TBluetoothDevice getRemoteDevice(String addr, boolean isInsecureEnabled) throws TBluetoothException {
		TBluetoothDevice res;

		try {
			RemoteBluetoothDevice remoteDevice = adapter.getRemoteBluetoothDevice(addr);
			res = new GerdavaxBluetoothDevice(remoteDevice);
		} catch (Exception ex) {
			throw new TBluetoothException("Failed create remote device " + addr, ex);
		}
		return res;
	}

	@Override
	public boolean startDiscovery(TBluetoothDiscoveryListener listener) throws TBluetoothException {

		boolean res = false;
		try {
			/* Starts scanning. */
			if (adapter.isScanning()) {
				res = false;
			} else {
				// The mapping is installed before scan() so that the scan's events reach the new
				// listener.
				adapter.setListener(new ListenerMapping(listener));
				adapter.scan();
				res = true;
			}
		} catch (Exception ex) {
			throw new TBluetoothException("Failed startDiscovery", ex);
		}
		return res;
	}

	@Override
	public boolean cancelDiscovery() throws TBluetoothException {

		boolean res = false;
		try {
			/* Stops scanning. */
			if (adapter.isScanning() == false) {
				res = false;
			} else {
				adapter.stopScanning();
				res = true;
			}
		} catch (Exception ex) {
			throw new TBluetoothException("Failed cancelDiscovery", ex);
		}
		return res;
	}

	// ============================== Private implementation ================================

	/** Listener adapter */
	private class ListenerMapping implements LocalBluetoothDeviceListener {

		private TBluetoothDiscoveryListener listener;

		public ListenerMapping(TBluetoothDiscoveryListener anListener) {
			listener = anListener;
		}

		public void deviceFound(String address) {
			try {
				// The insecure flag is ignored by this adapter's getRemoteDevice. A failure is
				// logged and that address is skipped, so one bad device does not end the scan.
				TBluetoothDevice res = getRemoteDevice(address, true);
				listener.deviceFound(res);
			} catch (Exception ex) {
				Log.e(LOG_TASK, "Error in create instance for device " + address, ex);
			}
		}

		public void scanCompleted(ArrayList<String> addresses) {
			// Only the count of addresses the library collected is passed on; for example, three
			// addresses give scanCompleted(3).
			listener.scanCompleted(addresses.size());
		}

		public void scanStarted() {
			listener.scanStarted();
		}

		/**
		 * Enable and disable events from the library are dropped; nothing is forwarded to the
		 * discovery listener.
		 */
		@Override
		public void bluetoothDisabled() {
		}

		@Override
		public void bluetoothEnabled() {
		}
	}

}
