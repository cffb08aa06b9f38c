/*
 * Simulates a Bluetooth adapter with three fixed fake devices and a timer-driven scan that reports
 * one device every five seconds. The discovery field is the shared scan state: startDiscovery sets
 * it, and cancelDiscovery, dispose or the end of the scan clears it. setEnabled is refused while a
 * scan runs. Server mode and insecure connections are reported as unsupported.
 */
package com.milerio.bluetooth.emulator;

import com.milerio.bluetooth.TBluetoothAdapter;
import com.milerio.bluetooth.TBluetoothDevice;
import com.milerio.bluetooth.TBluetoothDiscoveryListener;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.TBluetoothServer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dummy class used during UI development
 */
public class DummyBluetoothAdapter implements TBluetoothAdapter {
	
	/*-----------------------------------------------------------------------------*
	 |                             Private details                                 |
	 *-----------------------------------------------------------------------------*/

	private DummyBluetoothDevice[] devices;
	/**
	 * Non-null exactly while a scan is active; isDiscovering, startDiscovery and setEnabled all
	 * depend on it.
	 */
	private Discovery discovery;
	private boolean enabled;
	
	/*-----------------------------------------------------------------------------*
	 |                             Public API                                      |
	 *-----------------------------------------------------------------------------*/

	@Override
	public boolean cancelDiscovery() {
		// Returns true only when a running scan was actually stopped.
		if (discovery != null) {
			discovery.close();
			discovery = null;
			return true;
		}
		return false;
	}

	@Override
	public void dispose() {
		cancelDiscovery();
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public boolean restart(RestartListener listener) {
		// The listener is called synchronously, before restart returns.
		listener.ready();
		return true;
	}

	@Override
	public boolean isDiscovering() {
		return discovery != null;
	}

	@Override
	public void setEnabled(boolean value) throws TBluetoothException {
		// The enabled flag cannot change mid-scan.
		if (isDiscovering()) {
			throw new TBluetoothException("Scanning!");
		}
		this.enabled = value;
	}
	
	@Override
	public TBluetoothDevice getRemoteDevice(String address, boolean isInsecureEnabled) throws TBluetoothException {
		// Exact string match on the address, and the insecure flag is ignored; "00:11:22:33:AA:BB"
		// returns null, because the generated devices use "01:11:22:33:AA:BB" and
		// "02:11:22:33:AA:BB".
		for (int j=0;j<devices.length;j++) {
			if (devices[j].getAddress().equals(address)) {
				return devices[j];
			}
		}
		return null;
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
	public boolean startDiscovery(TBluetoothDiscoveryListener listener) throws TBluetoothException {
		// Only one scan at a time; a second call returns false and the new listener is never
		// notified.
		if (discovery != null) {
			return false;
		}
		// Building a Discovery already fires scanStarted and schedules the first run.
		discovery = new Discovery(listener);
		return true;
	}

	@Override
	public TBluetoothServer createServerSPP(String name) throws TBluetoothException {
		throw new TBluetoothException("Not yet supported");
	}

	/*------------------------------------------------------------------------------*
	 |                              Discovery timer                                 |
	 *------------------------------------------------------------------------------*/
	
	private class Discovery extends TimerTask {

		private TBluetoothDiscoveryListener listener;
		private int index;
		private Timer timer;
		
		/**
		 * Reports each device in array order on the timer's background thread.
		 */
		public Discovery(TBluetoothDiscoveryListener listener) {
			this.listener = listener;
			this.index = 0;
			this.timer = new Timer();
			this.listener.scanStarted();
			// First run after no delay, then every 5000 ms: with three devices, reports at 0, 5
			// and 10 seconds and scanCompleted(3) at 15 seconds.
			this.timer.scheduleAtFixedRate(this, 0, 5000);
		}

		@Override
		public void run() {
			if (index < devices.length) {
				listener.deviceFound(devices[index++]);
			}
			else {
				close();
				// Clears the outer field only if it still points to this scan, so a scan started
				// after a cancellation is left in place.
				if (discovery == this) {
					discovery = null;
				}
				// Here index equals the number of devices reported.
				listener.scanCompleted(index);
			}
		}

		/**
		 * Cancels both the task and its Timer; setting timer to null makes further calls no-ops.
		 */
		public void close() {
			if (timer != null) {
				super.cancel();
				timer.cancel();
				timer = null;
			}
		}
	}
	
	/*-----------------------------------------------------------------------------*
	 |                             Construction & deinitialisation                 |
	 *-----------------------------------------------------------------------------*/

	private static final String[] BARCODES = {
		"S440010300010340",
		"PQ53278987",
		"53287986436436909786",
		"FNHGD678798532",
		"55748798",
		"FZUFDO888886353",
		"N808916"
	};
	
	/**
	 * Device 0 has a readable name and streams the BARCODES list; devices 1 and 2 get addresses
	 * "01:11:22:33:AA:BB" and "02:11:22:33:AA:BB" and random data.
	 */
	public DummyBluetoothAdapter() {
		devices = new DummyBluetoothDevice[3];
		for (int j=0;j<devices.length;j++) {
			if (j==0) {
				String address = "00:0C:A7:01:CE:DE";
				devices[j] = new DummyBluetoothDevice ("VoyagerBT 5605430688", address, new ArrayDataInputStream(BARCODES, 1000l), null); 
			}
			else {
				devices[j] = new DummyBluetoothDevice ("0" + j + ":11:22:33:AA:BB");
			}
		}
	}

	@Override
	public String getAddress() {
		// Fixed address of the emulated local adapter.
		return "10:11:22:33:AA:BB";
	}

	@Override
	public String getFriendlyName() {
		return "Bluetooth Emulator";
	}
}
