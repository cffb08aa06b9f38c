package it.gerdavax.android.bluetooth;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * Stand-in for the SDK-1.x Bluetooth library (it.gerdavax.android.bluetooth), which can't be had:
 * a local radio with no other device in range. Scans start and complete with no address found.
 */
public class LocalBluetoothDevice {

	private boolean enabled = true;
	private LocalBluetoothDeviceListener listener;

	private LocalBluetoothDevice() {
	}

	public static LocalBluetoothDevice initLocalDevice(Context ctx) {
		return new LocalBluetoothDevice();
	}

	public void close() {
		listener = null;
	}

	public String getAddress() {
		return "00:00:00:00:00:00";
	}

	public String getName() {
		return Build.MODEL;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isScanning() {
		return false;
	}

	public void setEnabled(boolean value) {
		enabled = value;
		if (listener != null) {
			if (value) {
				listener.bluetoothEnabled();
			} else {
				listener.bluetoothDisabled();
			}
		}
	}

	public RemoteBluetoothDevice getRemoteBluetoothDevice(String address) {
		return new RemoteBluetoothDevice(address);
	}

	public void setListener(LocalBluetoothDeviceListener listener) {
		this.listener = listener;
	}

	public void scan() {
		if (listener != null) {
			listener.scanStarted();
			listener.scanCompleted(new ArrayList<String>());
		}
	}

	public void stopScanning() {
	}
}
