/*
 * Emulates a remote Bluetooth device that always reports as paired and exposes a preset input
 * stream and an output stream. openSocket does nothing, because the streams exist from
 * construction. closeSocket closes them and sets them to null, after which both getters return
 * null.
 */
package com.milerio.bluetooth.emulator;

import com.milerio.bluetooth.TBluetoothDevice;
import com.milerio.bluetooth.TBluetoothException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Dummy class used during UI development
 */
public class DummyBluetoothDevice implements TBluetoothDevice {
	
	/*-----------------------------------------------------------------------------*
	 |                          Private details                                    |
	 *-----------------------------------------------------------------------------*/

	private String name;
	private String address;
	/**
	 * Source of the data a connected client reads; null once the socket is closed.
	 */
	private InputStream in;
	/**
	 * Never null before close, because the constructor substitutes System.out.
	 */
	private OutputStream out;
	
	/*-----------------------------------------------------------------------------*
	 |                          Public API                                         |
	 *-----------------------------------------------------------------------------*/

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public boolean isPaired() {
		return true;
	}

	@Override
	public String getFriendlyName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public void openSocket() throws TBluetoothException {
	}

	@Override
	public void closeSocket() throws TBluetoothException {
		// Keyed on the input stream only; after a successful close, further calls do nothing.
		if (in != null) {
			try {
				in.close();
				in = null;
				// System.out is shared by the whole process, so it is only dropped, never closed.
				if (out != System.out) out.close();
				out = null;
			}
			catch(IOException ex) {
				throw new TBluetoothException("Close connection", ex);
			}
		}
	}

	@Override
	public void dispose() throws TBluetoothException {
		// Disposing is the same as closing the streams.
		closeSocket();
	}

	@Override
	public InputStream getInputStream() throws TBluetoothException {
		return in;
	}

	@Override
	public OutputStream getOutputStream() throws TBluetoothException {
		return out;
	}
	
	/*-----------------------------------------------------------------------------*
	 |                           Construction & deinitialisation                   |
	 *-----------------------------------------------------------------------------*/

	protected DummyBluetoothDevice(String address) {
		// Gets a generated name and an endless random barcode stream, and writes go to the
		// console.
		this("Dummy device " + address, address, new RandomDataInputStream(), null);
	}

	protected DummyBluetoothDevice(String name, String address, InputStream in, OutputStream out) {
		this.name = name;
		this.address = address;
		this.in = in;
		// A null output stream becomes System.out, so writes from the client show on the console.
		this.out = out != null ? out : System.out;
	}
}
