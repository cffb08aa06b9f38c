package it.gerdavax.android.bluetooth;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the SDK-1.x Bluetooth library (it.gerdavax.android.bluetooth), which can't be had:
 * an RFCOMM socket with its two streams. The stand-in's remote devices never hand one out.
 */
public interface BluetoothSocket {

	void closeSocket();

	InputStream getInputStream();

	OutputStream getOutputStream();
}
