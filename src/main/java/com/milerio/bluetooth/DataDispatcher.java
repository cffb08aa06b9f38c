/*
 * Collects incoming bytes and delivers them to TBluetoothReaderListener objects as string chunks.
 * A chunk is cut when add meets a line feed or carriage return, when the buffer reaches minSize
 * after an add, or when the timer task fires every timeout milliseconds and takes whatever is
 * buffered. Each cut goes through NotifyTask.sendData, which queues a NotifySender on a
 * single-thread executor, so listeners run off the caller's thread in cut order. add, get, dispose
 * and the timer body synchronize on the dispatcher; after dispose, add returns false and get
 * returns null.
 */
package com.milerio.bluetooth;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataDispatcher {

	private NotifyTask task;
	private Timer timer;
	/**
	 * One worker thread, so queued deliveries run one after another in submission order.
	 */
	private ExecutorService sender = Executors.newSingleThreadExecutor();

	private boolean debug;

	private int minSize;

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private static final int STATUS_WAITING = 1;
	private static final int STATUS_ADDING = 2;
	private static final int STATUS_GETTING = 3;

	private int status = STATUS_WAITING;

	public DataDispatcher(ArrayList<TBluetoothReaderListener> listeners) {

		// Defaults: cut at 10 buffered bytes, timer every 1000 ms.
		this(listeners, 10, 1000);
	}

	public DataDispatcher(ArrayList<TBluetoothReaderListener> listeners, int minSize, int timeout) {

		this.minSize = minSize;

		task = new NotifyTask(listeners);
		timer = new Timer();
		// The first run is immediate, then one every timeout ms, so data below minSize waits about
		// one period at most.
		timer.schedule(task, 0, timeout);
	}

	private void debug(String msg) {
		System.out.println("DEBUG> " + msg);
	}
	
	/**
	 * Nulling the timer first makes later add and get calls return early; remaining bytes are then
	 * flushed, and shutdown still lets queued deliveries run.
	 */
	public synchronized void dispose() {

		if (timer != null) {

			timer.cancel();
			timer = null;

			notifyForced("dispose");
			sender.shutdown();

			task = null;
		}

	}
	
	public boolean add(String text) {

		byte[] arr = text.getBytes();

		return add(arr, 0, arr.length);
	}

	/**
	 * With minSize 10, "b1\nb2\rb3\rb4" delivers "b1", "b2" and "b3" at the separators and leaves
	 * "b4" for the timer; "0123456789ABCD" goes out as one 14-byte chunk because the size check
	 * follows the loop.
	 */
	public synchronized boolean add(byte[] b, int off, int len) {

		int j;
		byte c;
		boolean done = false;

		if (timer != null) {

			if (debug) {
				debug("add status=" + status);
			}

			while (status != STATUS_WAITING) {
				try {
					wait();
				}
				catch (InterruptedException e) {
					// An interrupt returns false before anything is buffered.
					return done;
				}
			}

			status = STATUS_ADDING;

			for (j = off; j < off + len; j++) {

				c = b[j];

				// line separators flush the buffered data immediately
				if ((c == '\n' || c == '\r')) {
					// The separator itself is dropped, and back-to-back separators cut empty
					// chunks that sendData discards.
					notifyForced("adding by separator");
				}
				else {
					buffer.write(b, j, 1);
				}
			}

			if (buffer.size() >= minSize) {
				notifyForced("adding by minSize");
			}

			status = STATUS_WAITING;

			notifyAll();

			done = true;
		}

		return done;
	}

	private void notifyForced(String comment) {

		// Callers hold the dispatcher lock, so read and reset happen with no add or get in
		// between; bytes become text with the platform default charset.
		String data = new String(buffer.toByteArray());

		buffer.reset();

		task.sendData(data, comment);

	}

	/**
	 * The parameter shadows the field minSize; null comes back when disposed, empty, or holding
	 * fewer than minSize bytes.
	 */
	public synchronized String get(int minSize) {

		String data = null;

		if (timer != null) {
			
			int size = buffer.size();

			if (debug) {
				debug("get status=" + status + ", size=" + size + "/" + minSize);
			}

			if (size != 0 && size >= minSize) {
				
				while (status != STATUS_WAITING) {
					try {
						wait();
					}
					catch (InterruptedException e) {
					}
				}

				status = STATUS_GETTING;

				data = new String(buffer.toByteArray());

				buffer.reset();

				status = STATUS_WAITING;

				notifyAll();

			}

		}

		return data;

	}

	private class NotifySender implements Runnable {

		private ArrayList<TBluetoothReaderListener> listeners;
		private String data;

		public NotifySender(ArrayList<TBluetoothReaderListener> listeners, String data) {

			this.listeners = listeners;
			this.data = data;
		}

		@Override
		public void run() {

			// Iterates the list given at construction, not a copy, so listeners added to it later
			// also get data.
			for (int j = 0; j < listeners.size(); j++) {
				listeners.get(j).foundData(data);
			}

		}

	}

	private class NotifyTask extends TimerTask {

		private ArrayList<TBluetoothReaderListener> listeners;

		public NotifyTask(ArrayList<TBluetoothReaderListener> listeners) {

			this.listeners = listeners;
		}

		/**
		 * Null or empty data queues nothing, so idle timer runs make no delivery.
		 */
		private boolean sendData(String data, String comment) {

			if (data == null || data.length() == 0) {
				return false;
			}

			if (debug) {
				debug("sendData by " + comment + " [" + data + "]");
			}

			// One sender thread delivers the chunks in the order they left the buffer.
			sender.execute(new NotifySender(listeners, data));

			return true;
		}

		@Override
		public void run() {

			// A minimum of 1 takes everything buffered. The chunk is taken and handed on under the
			// lock that add holds while it flushes.
			synchronized (DataDispatcher.this) {
				String data = get(1);

				if (debug) {
					debug("run [" + data + "]");
				}

				// The task's toString() is used only as the debug label.
				sendData(data, toString());
			}

		}

	}

	/**
	 * Each 3000 ms sleep outlasts the 1000 ms period, so "ABCD" plus "EFG", 7 bytes below 10,
	 * arrive together from the timer.
	 */
	public static void main(String[] args) {

		ArrayList<TBluetoothReaderListener> listeners = new ArrayList<TBluetoothReaderListener>(1);
		listeners.add(new TBluetoothReaderListener() {

			private long start = System.currentTimeMillis();

			@Override
			public void errorOccurred(String stage) {
			}

			@Override
			public void closeConnection() {
			}

			@Override
			public void openConnection() {
			}

			@Override
			public void foundData(String data) {

				long now = System.currentTimeMillis();

				System.out.println("after " + (now - start) + " millsec. [" + data + "]");
			}
		});

		try {
			DataDispatcher test = new DataDispatcher(listeners);

			test.add("abcd");
			Thread.sleep(3000);

			test.add("e\n");
			Thread.sleep(3000);

			test.add("ABCD");
			test.add("EFG");
			Thread.sleep(3000);

			test.add("HIJLMNK");
			Thread.sleep(3000);

			test.add("0123456789ABCD");
			Thread.sleep(3000);

			test.add("\r\n\r\n");
			Thread.sleep(3000);

			test.add("b1\nb2\rb3\rb4");
			Thread.sleep(3000);

			// dispose flushes "dispose"; the next add returns false, so its text is never
			// delivered.
			test.add("dispose");
			test.dispose();
			test.add("THIS MUST NO BE PRINTED!\n\r");

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("end.");
	}

}
