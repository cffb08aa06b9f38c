package com.milerio.bluetooth;

/**
 * Remote Bluetooth device to which a socket can be opened.
 */
public interface TBluetoothDevice extends TBluetoothConnection {

	boolean isPaired() throws TBluetoothException;
	
	/**
	 * DataReader opens the socket before asking for the input stream.
	 */
	void openSocket() throws TBluetoothException;

	void closeSocket() throws TBluetoothException;

}
