package com.milerio.bluetooth;

/**
 * The dispatcher calls foundData on its one sender thread, a delivery at a time, not on DataReader's reading thread.
 */
public interface TBluetoothReaderListener {

	void openConnection();

	void closeConnection();

	void foundData(String data);
	
	void errorOccurred(String stage);
}
