/*
 * Connects a DataReader to a Bluetooth client source over the emulator's adapter and collects the
 * bytes the emulated scanner sends. The listener appends each read to a shared buffer. The test
 * polls that buffer under the same lock until a line ends or five seconds pass, then disposes of
 * the reader.
 */
package com.milerio.bluetooth.emulator;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.milerio.datareader.DataReader;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.bt.BluetoothClient;

/** The Bluetooth emulator's scanner device, read as a Bluetooth client source. */
public class BluetoothEmulatorTest {

	@Test
	public void emulatedScannerDeliversItsFirstRecord() throws Exception {
		DummyBluetoothAdapter adapter = new DummyBluetoothAdapter();
		// The adapter is switched on before the client connects through it.
		adapter.setEnabled(true);
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		DataReader reader = new DataReader(new BluetoothClient(adapter, "scanner", "00:0C:A7:01:CE:DE", false, false),
				new DataReader.Listener() {
					public void connecting(int attempt) {}
					public void connection(DatasourceException ex) {}
					public void disconnected(DatasourceException ex) {}
					public void read(DatasourceException ex) {}
					public void read(byte[] buff, int offset, int len) {
						// Reads arrive on the reader's thread, so the buffer is written and read
						// under one lock.
						synchronized (received) {
							received.write(buff, offset, len);
						}
					}
				});
		reader.connect();
		long end = System.currentTimeMillis() + 5000;
		String text = "";
		// Stops at the first newline, so only the first record is compared.
		while (System.currentTimeMillis() < end && !text.endsWith("\n")) {
			Thread.sleep(20);
			synchronized (received) {
				text = received.toString();
			}
		}
		// dispose() stops the reader before the assertion, whether or not the record arrived.
		reader.dispose();
		assertEquals("S440010300010340\n", text);
	}
}
