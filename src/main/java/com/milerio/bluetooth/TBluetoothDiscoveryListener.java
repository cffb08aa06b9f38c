package com.milerio.bluetooth;

/**
 * Interface for receiving information about Bluetooth devices and other events
 * which occur during devices discovery.
 * 
 */
public interface TBluetoothDiscoveryListener {

	/**
	 * This method is called when the device discovery has completed.
	 */
	void scanCompleted(int discType);

	/**
	 * This method is called when a device is found.
	 * 
	 * @param device
	 *            bluetooth device found during scanning.
	 */
	void deviceFound(TBluetoothDevice device);

	/**
	 * This method is called when the device discovery has started.
	 */
	void scanStarted();
}
