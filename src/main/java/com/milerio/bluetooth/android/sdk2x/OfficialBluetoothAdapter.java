package com.milerio.bluetooth.android.sdk2x;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.milerio.bluetooth.TBluetoothAdapter;
import com.milerio.bluetooth.TBluetoothDevice;
import com.milerio.bluetooth.TBluetoothDiscoveryListener;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.TBluetoothServer;
import com.milerio.bluetooth.android.AndroidBluetoothAdapter;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/**
 * API-level lint checks are suppressed. The factory instantiates this class only on SDK 5 and
 * above.
 */
@SuppressLint("NewApi")
public class OfficialBluetoothAdapter extends AndroidBluetoothAdapter {

	private final static String LOG_TASK = "TEC-IT Bluetooth";
	// Intent request codes
	public static final int REQUEST_ENABLE_BT = 0;
	// Android Serial Port Profile codes.
	/** The bluetooth UUID */
	protected final static UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Android bluetooth adapter.
	protected BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private Context ctx;
	private BroadcastReceiverDiscovery brDiscovery = null;
	private BroadcastReceiverBluetoothState brBluetoothState = null;
	

	/** Constructs an OfficialBluetoothAdapter. */
	public OfficialBluetoothAdapter(Context ctx) throws Exception {
		// The adapter field is initialised after super(ctx) returns and before the null check
		// below runs.
		super(ctx);
		/* Get Bluetooth adapter */
		if (adapter == null)
			throw new TBluetoothException("Bluetooth is not supported on this hardware platform");

		// Needed to register receivers, and by setEnabled, which requires an Activity.
		this.ctx = ctx;
	}

	@Override
	public boolean isServerModeSupported() {
		return true;
	}

	@Override
	public boolean isInsecureConnectionSupported() {
		return false;
	}

	@Override
	public TBluetoothServer createServerSPP(String friendlyName) throws TBluetoothException {
		try {
			// Listens on the SPP UUID under the given service name. Each call opens a new server
			// socket.
			BluetoothServerSocket socket = adapter.listenUsingRfcommWithServiceRecord(friendlyName, UUID_SPP);
			return new OfficialBluetoothServer(socket);
		} catch (Exception ex) {
			throw new TBluetoothException("Error while creating bluetooth server",  ex);
		}	
	}

	@Override
	public String getAddress() {
		return adapter.getAddress();
	}

	/** {@inheritDoc} */
	@Override
	public String getFriendlyName() {
		return adapter.getName();
	}

	@Override
	public void dispose() {
		// Stops any running discovery before the adapter is dropped. The object must not be used
		// afterwards.
		try {
			unregisterReceiver(brBluetoothState);
			unregisterReceiver(brDiscovery);
		} catch (IllegalArgumentException ex) {
			// Already unregistered by onActivityPause.
		}
		brBluetoothState = null;
		brDiscovery = null;
		if (adapter != null) {
			adapter.cancelDiscovery();
			adapter = null;
		}
	}

	@Override
	public boolean cancelDiscovery() {
		return adapter.cancelDiscovery();
	}

	@Override
	public TBluetoothDevice getRemoteDevice(String address, boolean isInsecureEnabled) throws TBluetoothException {
		// The insecure flag is ignored here. An exception from getRemoteDevice for a malformed
		// address propagates unwrapped.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		return new  OfficialBluetoothDevice (adapter, device);
	}

	@Override
	public boolean restart(TBluetoothAdapter.RestartListener aListener) throws TBluetoothException {
		// The receiver is created and registered only once. A later call replaces any listener
		// still waiting. If Bluetooth is on, it is disabled and the receiver re-enables it on
		// STATE_OFF. The listener gets ready() on STATE_ON.
		if (brBluetoothState == null) {
			// Before to do anything, create the broadcast receiver for state change
			brBluetoothState = new BroadcastReceiverBluetoothState();
			registerReceiver(brBluetoothState);
		}
		brBluetoothState.listener = aListener;
		// And disable or enable bluetooth
		if (adapter.isEnabled()) {
			adapter.disable();
		} else {
			adapter.enable();
		}
		// Returns true whether or not enable or disable was accepted.
		return true;
	}

	@Override
	public boolean isEnabled() {
		return adapter.isEnabled();
	}

	@Override
	public boolean isDiscovering() {
		return adapter.isDiscovering();
	}

	@Override
	public void setEnabled(boolean value) throws TBluetoothException {
		// Only opens the system dialog that asks to turn Bluetooth on. The value is not read, so
		// false does not disable it. The result goes to the activity under REQUEST_ENABLE_BT.
		if (ctx instanceof Activity == false)
			throw new TBluetoothException("Enable bluetooth only from activity context");

		Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
		((Activity) ctx).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	@Override
	public boolean startDiscovery(TBluetoothDiscoveryListener listener) throws TBluetoothException {

		boolean res = false;

		// Check that the Bluetooth adapter is enabled.
		if (isEnabled() == false) {
			// No listener callback is made when Bluetooth is off.
			return false;
		}

		/* Cancel discovery currently running  */
		boolean restarting = brDiscovery != null && isDiscovering();
		cancelDiscovery();

		// Created and registered on the first scan. Later scans reuse it and only swap the
		// listener.
		if (brDiscovery == null) {
			// Before to do anything, create the broadcast receiver for new device found
			brDiscovery = new BroadcastReceiverDiscovery();
			registerReceiver(brDiscovery);
		}

		// Must be set before addPairedDevices, which calls the listener directly.
		brDiscovery.listener = listener;
		brDiscovery.skipFinished = restarting;
		brDiscovery.addedPariedDevices = false;
		brDiscovery.devicesCount = 0;

		// Register bonded devices
		brDiscovery.addPairedDevices();
		// Start the discovery
		res = adapter.startDiscovery();

		return res;

	}

	/** Helper for cleanup */
	private void unregisterReceiver(BroadcastReceiver receiver) {
		// Receivers never created are skipped. Android throws IllegalArgumentException when a
		// receiver that is not registered is unregistered, so pausing twice in a row fails.
		if (receiver != null) {
			ctx.unregisterReceiver(receiver);
		}
	}

	/**
	 * Register a broadcast receiver.
	 * @param receiver  receiver to register
	 * @return boolean if the broadcast receiver is a supported one
	 */
	private boolean registerReceiver(BroadcastReceiver receiver) {
		// Register the broadcast receivers
		boolean res = false;

		// Only the two inner receiver types are registered; anything else returns false. The
		// discovery receiver gets separate filters for found, started and finished.
		if (receiver != null) {
			if (receiver instanceof OfficialBluetoothAdapter.BroadcastReceiverBluetoothState) {
				// Register filter for bluetooth state changed
				IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				ctx.registerReceiver(receiver, filter);
				res = true;

			} else if (receiver instanceof OfficialBluetoothAdapter.BroadcastReceiverDiscovery) {
				// Register the BroadcastReceiver for discovery
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				ctx.registerReceiver(receiver, filter);
				// Register the BroadcastReceiver for start
				filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				ctx.registerReceiver(receiver, filter);
				// Register the BroadcastReceiver for finish
				filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				ctx.registerReceiver(receiver, filter);
				res = true;
			}
		}
		return res;
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityPause() {
		// The receiver objects and their listeners survive the pause, so resume can register the
		// same instances again.
		unregisterReceiver(brBluetoothState);
		unregisterReceiver(brDiscovery);
	}

	/** {@inheritDoc} */	
	@Override
	public void onActivityResume() {
		registerReceiver(brBluetoothState);
		registerReceiver(brDiscovery);
	}

	/** The BroadcastReceiver that listens for Bluetooth state changed */
	private final class BroadcastReceiverBluetoothState extends BroadcastReceiver {

		private TBluetoothAdapter.RestartListener listener = null;

		/** Constructs a BroadcastReceiverBluetoothState. */
		public BroadcastReceiverBluetoothState() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ensure that listener is set
			if (listener != null) {

				// A missing state extra reads as 0, which matches neither case.
				int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
				switch (state) {
				// STATE_OFF while a listener is waiting is the midpoint of a restart. Bluetooth is
				// turned back on, and the listener stays set until STATE_ON.
				case BluetoothAdapter.STATE_OFF: // Bluetooth is off
					// Re-start adapter after the requested disabling
					if (adapter != null) {
						adapter.enable();
					}
					break;
				// Clearing the listener stops later STATE_ON broadcasts from calling ready()
				// again.
				case BluetoothAdapter.STATE_ON:
					// Bluetooth adapter is now enabled
					listener.ready();
					//forget this listener
					listener = null;
					break;
				}
			}
		}
	}

	/** The BroadcastReceiver that listens for Bluetooth discovery */
	private final class BroadcastReceiverDiscovery extends BroadcastReceiver {

		private TBluetoothDiscoveryListener listener = null;
		/**
		 * Paired devices plus unpaired devices found in this scan. Reset when the scan finishes.
		 */
		private int devicesCount;
		private boolean addedPariedDevices;
		private boolean skipFinished;

		/** Constructs a BroadcastReceiverDiscovery. */
		public BroadcastReceiverDiscovery() {
			listener = null;
			devicesCount = 0;
			addedPariedDevices = false;
		}

		/** Adds paired devices */
		public boolean addPairedDevices() {
			// Runs once per scan: startDiscovery calls it directly, and the DISCOVERY_STARTED
			// broadcast then finds it already done. Requires a non-null listener.
			if (!addedPariedDevices) {
				addedPariedDevices = true;
				// Register paired devices.
				Set<BluetoothDevice>  paireds = adapter.getBondedDevices();
				// Send scan start notification.
				listener.scanStarted();

				// Iterate paired devices and add it to the interface.
				Iterator<BluetoothDevice> it = paireds.iterator();
				while (it.hasNext()) {
					BluetoothDevice device = it.next();
					Log.i(LOG_TASK, "Device "+device.getName()+" bounded");
					listener.deviceFound(new OfficialBluetoothDevice(adapter, device));
					devicesCount++;
				}
			}
			return addedPariedDevices;
		}

		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ensure that listener is set
			if (listener != null) {

				// Bonded devices were already reported by addPairedDevices, so only unbonded ones
				// are added here, which avoids duplicates.
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get the discovered bluetooth device.
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Checks if it is already paired.
					if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
						// Device not already paired. Add the device to the list.
						listener.deviceFound(new OfficialBluetoothDevice (adapter, device));
						devicesCount++;
					}

				} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					// New SCAN: Add paired device first
					addPairedDevices();

				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					if (skipFinished) {
						// Finish of the scan cancelled by startDiscovery.
						skipFinished = false;
						return;
					}
					// The count is paired devices plus newly found ones. With the listener
					// cleared, further broadcasts do nothing until the next startDiscovery.
					listener.scanCompleted(devicesCount);	
					//forget this scan
					listener = null;
					devicesCount = 0;
					addedPariedDevices = false;
				}
			}
		}
	}

}
