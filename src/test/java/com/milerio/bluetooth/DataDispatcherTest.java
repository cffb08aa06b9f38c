/*
 * Checks that DataDispatcher splits added text at line breaks and hands the lines to a listener
 * one at a time, in arrival order, even when the listener is slow. The test polls up to five
 * seconds for both lines, then disposes of the dispatcher.
 */
package com.milerio.bluetooth;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The dispatcher that hands the Bluetooth emulator's received text to its listeners. */
public class DataDispatcherTest {

	@Test
	public void linesReachTheListenerInTheOrderTheyCame() throws Exception {
		final List<String> found = new ArrayList<String>();
		ArrayList<TBluetoothReaderListener> listeners = new ArrayList<TBluetoothReaderListener>();
		listeners.add(new TBluetoothReaderListener() {
			public void errorOccurred(String stage) {}
			public void closeConnection() {}
			public void openConnection() {}
			public void foundData(String data) {
				// the listener is slow with the first line
				if (data.equals("first")) {
					try {
						// The 300 ms pause would let "second" arrive first if the lines were
						// handed on in parallel.
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
				}
				// The listener runs on a different thread from the test, so access to the list is
				// synchronized.
				synchronized (found) {
					found.add(data);
				}
			}
		});
		DataDispatcher dispatcher = new DataDispatcher(listeners, 100, 60000);
		// One add holding two newline-ended lines must give two calls.
		dispatcher.add("first\nsecond\n");
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && found.size() < 2) {
			Thread.sleep(20);
		}
		dispatcher.dispose();
		synchronized (found) {
			assertEquals(Arrays.asList("first", "second"), found);
		}
	}
}
