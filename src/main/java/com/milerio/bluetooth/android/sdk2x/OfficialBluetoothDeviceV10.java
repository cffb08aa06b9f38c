package com.milerio.bluetooth.android.sdk2x;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.milerio.bluetooth.TBluetoothException;

/**
 * Official Bluetooth API device with optional support for insecure connections.
 * 
 */
@SuppressLint("NewApi")
public class OfficialBluetoothDeviceV10 extends OfficialBluetoothDevice {
	
	/*-----------------------------------------------------------------------------*
	 |                              Private details                                |
	 *------------------------------------------------------------------------------*/

	private boolean isInsecureEnabled;
	

	/*-----------------------------------------------------------------------------*
	 |                       Construction & initialization                         |
	 *-----------------------------------------------------------------------------*/
	
	/**
	 * Creates a client connection
	 * @param adapter Bluetooth adapter
	 * @param device Remote Bluetooth device
	 * @param isInsecureEnabled Enables support for insecure connection
	 */
	protected OfficialBluetoothDeviceV10(BluetoothAdapter adapter, BluetoothDevice device, boolean isInsecureEnabled) {
		super(adapter, device);
		this.isInsecureEnabled = isInsecureEnabled;
	}

	/*-----------------------------------------------------------------------------*
	 |               	 OfficialBluetoothDevice overwrite                     |
	 *-----------------------------------------------------------------------------*/

	@Override
	protected BluetoothSocket openBluetoothSocket(BluetoothDevice device) throws TBluetoothException {	
		// Declared outside the try so the catch block can close a socket that was created but
		// failed to connect.
		BluetoothSocket socket = null;
		// Create insecure connection
		if (isInsecureEnabled) {
			// Any failure on the insecure path is swallowed, and the code falls through to the
			// secure connection from the superclass. Discovery is cancelled before connect()
			// because an ongoing scan slows down connecting.
			try {
				// Create insecure connection
				socket = device.createInsecureRfcommSocketToServiceRecord(OfficialBluetoothAdapter.UUID_SPP);
				// Cancel discovery
				adapter.cancelDiscovery();
				// Open socket
				socket.connect();
				// Returned only after connect() succeeds; a half-open socket is never handed out.
				return socket;
			}
			catch(Exception ex) {
				if (socket != null) {
					try {
						socket.close();
					}
					catch(Exception ex2) {
						ex2.printStackTrace();
					}
				}
			}
		}
		// Create secure connection
		socket = super.openBluetoothSocket(device);
		return socket;
	}
}
