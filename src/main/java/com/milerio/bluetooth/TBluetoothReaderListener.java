package com.milerio.bluetooth;

/**
 * DataReader calls foundData on a new thread for each delivery, not on its reading thread.
 */
public interface TBluetoothReaderListener {

	void openConnection();

	void closeConnection();

	void foundData(String data);
	
	void errorOccurred(String stage);
}
