/*
 * Declares a support check and a getter for a TBluetoothAdapter.
 */
package com.milerio.bluetooth;

public interface TBluetoothFactory {

	boolean isSupported();
	
	TBluetoothAdapter getBluetoothAdapter() throws TBluetoothException;

	
}
