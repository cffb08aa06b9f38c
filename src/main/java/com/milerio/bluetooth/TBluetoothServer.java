/*
 * Declares accepting a TBluetoothConnection and closing; both may throw TBluetoothException.
 */
package com.milerio.bluetooth;

public interface TBluetoothServer {

	TBluetoothConnection accept() throws TBluetoothException;

	void close() throws TBluetoothException;


}
