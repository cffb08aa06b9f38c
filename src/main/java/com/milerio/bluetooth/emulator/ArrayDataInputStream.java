package com.milerio.bluetooth.emulator;

import java.io.IOException;
import java.io.InputStream;

/**
 * Test only:
 * a dummy inputstream that replays the given records,
 * one record followed by a newline per read, after a fixed delay.
 * After the last record it starts again with the first.
 */
public class ArrayDataInputStream extends InputStream {

	/*-------------------------------------------------------------------------*
	 |						Private interface								   |
	 *-------------------------------------------------------------------------*/

	private String[] records;
	private long delay;
	private int index;
	private byte[] pending;
	private int pendingPos;

	/*-------------------------------------------------------------------------*
	 |						Public interface								   |
	 *-------------------------------------------------------------------------*/

	public ArrayDataInputStream(String[] records, long delay) {
		this.records = records;
		this.delay = delay;
	}

	public int read(byte[] buff, int offset, int size) throws IOException {
		if (size == 0) {
			return 0;
		}
		if (pending == null) {
			try {
				Thread.sleep(delay);
			}
			catch(Exception ex) {
				throw new IOException("Error in Thread.sleep: " + ex.getMessage());
			}
			pending = new String (records[index] + "\n").getBytes();
			pendingPos = 0;
			index = (index + 1) % records.length;
		}

		// What does not fit in the caller's buffer is kept for the next read.
		int count = Math.min(size, pending.length - pendingPos);
		System.arraycopy(pending, pendingPos, buff, offset, count);
		pendingPos += count;
		if (pendingPos == pending.length) {
			pending = null;
		}
		return count;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		read(b, 0, 1);
		return b[0] & 0xff;
	}
}
