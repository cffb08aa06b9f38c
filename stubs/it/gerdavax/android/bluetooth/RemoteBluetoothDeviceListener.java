package it.gerdavax.android.bluetooth;

/**
 * Stand-in for the SDK-1.x Bluetooth library (it.gerdavax.android.bluetooth), which can't be had:
 * the pairing and service callbacks of a remote device.
 */
public interface RemoteBluetoothDeviceListener {

	void paired();

	void pinRequested();

	void gotServiceChannel(int serviceID, int channel);

	void serviceChannelNotAvailable(int serviceID);
}
