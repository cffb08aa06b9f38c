/*
 * Reads a device's input stream on its own thread and passes raw bytes to a DataDispatcher that
 * shares this reader's listener list. Adding a listener opens the socket unless a stream is
 * already held, notifies openConnection and starts the thread; dispose closes the socket, flushes
 * the dispatcher, notifies closeConnection and empties the list.
 */
package com.milerio.bluetooth;

import java.io.InputStream;
import java.util.ArrayList;

public class DataReader implements Runnable {

	/**
	 * Non-null while reading; volatile so the reading thread sees dispose set it to null.
	 */
	private volatile InputStream in;
	private ArrayList<TBluetoothReaderListener> listeners;
	private TBluetoothDevice device;

	private DataDispatcher dataDispacher;

	public DataReader(TBluetoothDevice device) {

		this.device = device;
		this.in = null;

		listeners = new ArrayList<TBluetoothReaderListener>(1);

		dataDispacher = new DataDispatcher(listeners);
	}

	public void addBluetoothReaderListener(TBluetoothReaderListener listener) {

		listeners.add(listener);

		startReadData();
	}

	public void dispose() throws TBluetoothException {

		if (in != null) {

			in = null;
			// The stream is nulled before this close so the read that fails from it is treated as
			// expected in run.
			device.closeSocket();

			dataDispacher.dispose();

			for (int j = 0; j < listeners.size(); j++) {
				listeners.get(j).closeConnection();
			}

			listeners.clear();
		}
	}

	private void debug(String msg, Throwable ex) {
		System.out.println(msg);
		if (ex != null) {
			ex.printStackTrace();
		}
	}

	private void error(String msg, Throwable ex) {
		System.out.println(msg);
		if (ex != null) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns false if already reading or any step fails; stage names the failing step for
	 * errorOccurred, and a socket opened before the failure is closed again.
	 */
	private synchronized boolean startReadData() {

		if (in != null) {
			return false;
		}

		String stage = null;
		boolean opened = false;

		try {

			stage = "create connection SPP";
			device.openSocket();
			opened = true;

			for (int j = 0; j < listeners.size(); j++) {
				listeners.get(j).openConnection();
			}

			stage = "retrieve input stream";
			in = device.getInputStream();

		}
		catch (Exception ex) {

			if (opened) {
				try {
					device.closeSocket();
				}
				catch (Exception closeEx) {
					debug("Failed to close socket", closeEx);
				}
			}

			for (int j = 0; j < listeners.size(); j++) {
				listeners.get(j).errorOccurred(stage);
			}

			error(stage, ex);

			return false;
		}

		Thread t = new Thread(this);
		t.start();

		return true;
	}

	@Override
	public void run() {

		int count;
		byte[] buff = new byte[4096];

		while (true) {
			try {

				if (in == null) {
					return;
				}

				// Blocks until bytes arrive; at most 4096 go on per read.
				count = in.read(buff);

				// End of stream ends the thread without notifying listeners.
				if (count < 0) {
					return;
				}

				dataDispacher.add(buff, 0, count);

			}
			catch (Exception ex) {

				// an exception after dispose() comes from closing the socket
				if (in == null) {
					debug("Ignored exception due to socket closed", ex);
				}
				else {
					for (int j = 0; j < listeners.size(); j++) {
						listeners.get(j).errorOccurred("Error in reading data");
					}
					error("Error in reading data", ex);
				}

				return;
			}
		}

	}

}
