package com.milerio.bluetooth.android.sdk1x;

import android.util.Log;

import com.milerio.bluetooth.TBluetoothDevice;
import com.milerio.bluetooth.TBluetoothException;

import it.gerdavax.android.bluetooth.BluetoothSocket;
import it.gerdavax.android.bluetooth.RemoteBluetoothDevice;
import it.gerdavax.android.bluetooth.RemoteBluetoothDeviceListener;

import java.io.InputStream;
import java.io.OutputStream;

/** Class GerdavaxBluetoothDevice extends the TBluetoothDevice interface. */
public class GerdavaxBluetoothDevice implements TBluetoothDevice {

	private final static String LOG_TASK = "TEC-IT Bluetooth V1";

	private RemoteBluetoothDevice device;
	/**
	 * Null until openSocket succeeds. closeSocket sets it back to null.
	 */
	private BluetoothSocket socket;
	// Cache friendly name for performance.
	private String name;

	/**
	 * Constructs a GerdavaxBluetoothDevice.
	 *  
	 * @param device the RemoteBluetoothDevice object.
	 */
	protected GerdavaxBluetoothDevice(RemoteBluetoothDevice device)  throws Exception {
		/* Assign device object reference. */
		this.device = device;
		/* And the current connection */
		this.socket = null;
		
		/* For performance */
		name = device.getName();

	}

	@Override
	public void dispose() throws TBluetoothException {
		closeSocket();
	}

	@Override
	public boolean isPaired() {
		return device.isPaired();
	}

	/** {@inheritDoc} */
	@Override
	public String getAddress() {
		return device.getAddress();
	}

	/** {@inheritDoc} */
	@Override
	public String getFriendlyName() {
		return name;
	}


	/**
	 * Returns a string representing the remote device.
	 * 
	 * @return the String to display in the dialog window.
	 */
	@Override
	public String toString() {
		return name;
	}

	// -----------------------------------------------------------------------------------------

	/** Opens the connection to the remote device, if not yet open. */
	@Override
	public void openSocket() throws TBluetoothException {
		// An open socket is kept as it is. Otherwise a new Connection registers itself as the
		// device listener before waiting.
		if (socket == null) {
			/* Wait for pairing and open the socket */
			try {
				Connection connector = new Connection();
				socket = connector.createSocket();
			} catch (Exception ex) {
				throw new TBluetoothException("openSocket", ex);
			}
		}
	}

	@Override
	public void closeSocket() throws TBluetoothException {
		// Once the socket is null, further calls do nothing.
		if (socket != null) {
			// Can not fail...
			socket.closeSocket();
			socket = null;
		}
	}
	
	@Override
	public InputStream getInputStream() throws TBluetoothException {
		try {
			// Requires a prior openSocket. With no socket, the resulting exception is wrapped.
			return socket.getInputStream();
		} catch (Exception ex) {
			throw new TBluetoothException("getInputStream", ex);
		}
	}


	@Override
	public OutputStream getOutputStream() throws TBluetoothException {
		try {
			return socket.getOutputStream();
		} catch (Exception ex) {
			throw new TBluetoothException("getOutputStream", ex);
		}
	}

	// -----------------------------------------------------------------------------------------

	/** Inner helper class to manage the Gerdavax connection */
	private class Connection implements RemoteBluetoothDeviceListener {

		/**
		 * Set from the library callbacks and polled by createSocket.
		 */
		private volatile String errorMessage = null;
		private volatile boolean paired = false;

		public Connection () {
			/* Device paired. */
			paired = device.isPaired();
			device.setListener(this);
		}

		/**
		 * Polls once per second until paired() is called. A PIN request or a missing service
		 * channel ends the wait with that message. The loop has no time limit.
		 */
		public BluetoothSocket createSocket() throws Exception {

			/* Waits until the device is paired completely. */
			while (!paired) {
				try {
					/* Sleeps a bit */
					Thread.sleep(1000);

					/* Error occurred? */
					if (errorMessage != null)
						throw new TBluetoothException(errorMessage);

				} catch (TBluetoothException ex) {
					// Rethrown so the catch-all below cannot swallow the pairing error.
					throw ex;
				} catch (Throwable ex) {
					/* Sleep Exception is ignored. */
					Log.e(LOG_TASK, "Sleep error", ex);
				}
			}
			// Open the socket on service 4353 (0x1101).
			return device.openSocket(4353);
		}

		/** {@inheritDoc} */
		@Override
		public void gotServiceChannel(int serviceID, int channel) {
			Log.i(LOG_TASK, "gotServiceChannel " + serviceID + ", " + channel);
		}

		/** {@inheritDoc} */
		@Override
		public void paired() {
			Log.i(LOG_TASK, "paired");
			// Ends the wait loop in createSocket.
			this.paired = true;
		}

		/** {@inheritDoc} */
		@Override
		public void pinRequested() {
			Log.i(LOG_TASK, "pinRequested");
			// A PIN request aborts the connection. No PIN is supplied.
			this.errorMessage = "PIN requested";
		}

		/** {@inheritDoc} */
		@Override
		public void serviceChannelNotAvailable(int serviceID) {
			Log.i(LOG_TASK, "serviceChannelNotAvailable " + serviceID);
			this.errorMessage = "Service channel " + serviceID + " not available";
		}

	}

}
