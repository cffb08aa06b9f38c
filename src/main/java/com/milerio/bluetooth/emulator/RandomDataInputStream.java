package com.milerio.bluetooth.emulator;

import java.io.IOException;
import java.io.InputStream;

/**
 * Test only:
 * a dummy inputstream that generates numbered text data,
 * simulating barcode reads with a raising delay.
 * The delay starts with 500 ms, is doubled each step,
 * and restarts with 500 ms once it exceeds 2000 ms.
 *
 * Note: no nice input stream, rather brutal!
 */
public class RandomDataInputStream extends InputStream {
	
	/*-------------------------------------------------------------------------*
	 |						Private interface								   |
	 *-------------------------------------------------------------------------*/

	private long timeout = 500l;
	private int count;
	
	/*-------------------------------------------------------------------------*
	 |						Public interface								   |
	 *-------------------------------------------------------------------------*/

	public int read(byte[] buff, int offset, int size) throws IOException {
		try {
			// The delay cycles 500, 1000, 2000, then 4000 > 2000 resets it to 500.
			Thread.sleep(timeout);
		}
		catch(Exception ex) {
			throw new IOException("Error in Thread.sleep: " + ex.getMessage());
		}
		
		byte[] barcode;
		count ++;
		int j;
		// Every third record has no newline, so a line reader sees it joined with the next one,
		// e.g. "barcode-3barcode-4".
		if (count % 3 == 0) {
			barcode = new String ("barcode-" + count).getBytes();
		}
		else {
			barcode = new String ("barcode-" + count + "\n").getBytes();
		}
		// The size argument is ignored; the caller's buffer must hold the whole record from offset
		// onward.
		for (j=0;j<barcode.length;j++) {
			buff[j+offset] = barcode[j];
		}
		
		timeout *= 2;
		if (timeout > 2000) {
			timeout = 500;
		}
		
		return barcode.length;
	}

	public int read() throws IOException {
		// Only the bulk read is supported; single-byte reads always fail.
		throw new IOException("No use this!");
	}
}
