package it.gerdavax.android.bluetooth;

import java.util.ArrayList;

/**
 * Stand-in for the SDK-1.x Bluetooth library (it.gerdavax.android.bluetooth), which can't be had:
 * the scan and radio state callbacks of the local device.
 */
public interface LocalBluetoothDeviceListener {

	void scanStarted();

	void deviceFound(String address);

	void scanCompleted(ArrayList<String> addresses);

	void bluetoothEnabled();

	void bluetoothDisabled();
}
