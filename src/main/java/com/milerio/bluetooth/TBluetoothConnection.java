package com.milerio.bluetooth;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A link to a remote device, either a TBluetoothDevice or one accepted by a TBluetoothServer;
 * dispose() releases its resources.
 */
public interface TBluetoothConnection {

	/**
	 * Return the Bluetooth address of the connected device.
	 * 
	 * @return the Bluetooth address of the connected device.
	 */
	public String getAddress();

	/**
	 * Return the Bluetooth friendly name of the connected device.
	 * 
	 * @return the Bluetooth friendly name of the connected device.
	 */
	public String getFriendlyName();
	
	/**
	 * Returns an input stream to read bytes from the other Bluetooth device connected. 
	 * 
	 * @return input stream to read bytes from the other Bluetooth device connected.
	 * @throws TBluetoothException if it is not possible to create the input stream.
	 */
	public InputStream getInputStream() throws TBluetoothException;

	/**
	 * Returns an output stream to send bytes to the other Bluetooth device connected. 
	 * 
	 * @return output stream to send bytes to the other Bluetooth device connected.
	 * @throws TBluetoothException if it is not possible to create the output stream.
	 */
	public OutputStream getOutputStream() throws TBluetoothException;

	/**
	 * Releases all resources used by this connection. 
	 * 
	 * @throws TBluetoothException if it is not possible to close the connection.
	 */
	public void dispose() throws TBluetoothException;
		
	
}
