package it.gerdavax.android.bluetooth;

import java.io.IOException;

/**
 * Stand-in for the SDK-1.x Bluetooth library (it.gerdavax.android.bluetooth), which can't be had:
 * a remote device that is out of range. It is not paired, has no name, reports its services as not
 * available and cannot be connected.
 */
public class RemoteBluetoothDevice {

	private String address;

	RemoteBluetoothDevice(String address) {
		this.address = address;
	}

	public String getName() {
		return null;
	}

	public String getAddress() {
		return address;
	}

	public boolean isPaired() {
		return false;
	}

	public void setListener(RemoteBluetoothDeviceListener listener) {
		listener.serviceChannelNotAvailable(0x1101);
	}

	public BluetoothSocket openSocket(int service) throws IOException {
		throw new IOException("Device " + address + " not in range");
	}
}
