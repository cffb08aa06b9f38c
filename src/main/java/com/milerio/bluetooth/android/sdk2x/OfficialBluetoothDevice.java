package com.milerio.bluetooth.android.sdk2x;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.milerio.bluetooth.TBluetoothConnection;
import com.milerio.bluetooth.TBluetoothDevice;
import com.milerio.bluetooth.TBluetoothException;

import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("NewApi")

public class OfficialBluetoothDevice implements TBluetoothDevice, TBluetoothConnection {

	private BluetoothDevice device;
	private BluetoothSocket socket;
	protected BluetoothAdapter adapter;

	/** Constructs an OfficialBluetoothDevice. */
	protected OfficialBluetoothDevice(BluetoothAdapter anAdapter, BluetoothDevice aDevice) {
		this.adapter = anAdapter;
		this.device = aDevice;
		this.socket = null;
	}

	/** Constructs an OfficialBluetoothDevice for an already connected socket. */
	protected OfficialBluetoothDevice(BluetoothDevice aDevice, BluetoothSocket aSocket) {
		// Built around an already open socket with no adapter. Methods that use the adapter cannot
		// be called on this form.
		this.adapter = null;
		this.device = aDevice;
		this.socket = aSocket;
	}

	/** {@inheritDoc} */
	public String getAddress() {
		return device.getAddress();
	}

	/** {@inheritDoc} */
	public String getFriendlyName() {
		return device.getName();
	}

	/** {@inheritDoc} */
	public String toString() {
		return device.getName();
	}

	// ============================= BluetoothConnection  ================================ 

	/** {@inheritDoc} */
	public void closeSocket() throws TBluetoothException {	
		// The field is cleared even when close throws, so a second call does nothing.
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception ex) {
				throw new TBluetoothException("Error while closing socket", ex);
			} finally {
				socket = null;
			}	
		}
	}

	/** {@inheritDoc} */
	public InputStream getInputStream()throws TBluetoothException {
		// Requires an open socket. With none, the resulting exception is wrapped.
		try { 
			return socket.getInputStream();
		} catch (Exception ex) {
			throw new TBluetoothException("Error while getting the input stream", ex);
		}
	}

	/** {@inheritDoc} */
	public OutputStream getOutputStream() throws TBluetoothException {
		try { 
			return socket.getOutputStream();
		} catch (Exception ex) {
			throw new TBluetoothException("Error while getting the output stream", ex);
		}
	}

	/**
	 * Returns a connected socket without storing it. If creation or connect fails, a created
	 * socket is closed before the wrapped error is thrown.
	 */
	protected BluetoothSocket openBluetoothSocket(BluetoothDevice device) throws TBluetoothException{
		BluetoothSocket socket = null;

		try {
			// Get a BluetoothSocket to connect with the given BluetoothDevice
			socket =  device.createRfcommSocketToServiceRecord(OfficialBluetoothAdapter.UUID_SPP);
			// Always cancel discovery because it will slow down the connection
			adapter.cancelDiscovery();
			// Connect the device through the socket. This will block until it succeeds or throws an exception
			socket.connect();
			//And we are done
			
		} catch (Exception aEx) {
			if (socket != null) {
				// Ensure with good practices
					try {
						socket.close();
					} catch (Exception aEx2) {
						aEx2.printStackTrace();
					}
			}
			throw new TBluetoothException("Error while opening insecure/secure socket", aEx);
		}
		
		return socket;
	}

	@Override
	public void openSocket() throws TBluetoothException {
		// Requires the adapter. The device is fetched again by address before connecting.
		String addr = getAddress();
		device = adapter.getRemoteDevice(addr);

		// If there's no socket, create it
		if (socket == null) {
			// An existing socket is kept, so repeated calls do not reconnect.
			socket = openBluetoothSocket(device);
		}
	}

	// ============================= DeviceConnection  ================================ 

	@Override
	public void dispose() throws TBluetoothException {
		closeSocket();
	}

	@Override
	public boolean isPaired() {
		// Only BOND_BONDED counts. A device still bonding reads as not paired.
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

}
