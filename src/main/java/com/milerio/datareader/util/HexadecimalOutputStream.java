/*
 * Wraps an OutputStream so that each byte written becomes two uppercase hex digits, with a space
 * between consecutive bytes. Static helpers format bytes the same way.
 */
package com.milerio.datareader.util;

import java.io.IOException;
import java.io.OutputStream;

public class HexadecimalOutputStream extends OutputStream {
	private OutputStream out;
	private boolean firstByte;
	
	public HexadecimalOutputStream(OutputStream out) {
		this.out = out;
		firstByte = true;
	}

	@Override
	public void write(int c) throws IOException {
		// firstByte persists across calls, so two separate writes of 10 and 255 still produce "0A
		// FF".
		if (firstByte) {
			firstByte = false;
		} else {
			out.write(' ');
		}
		String res = toHexString((byte)c);
		out.write(res.getBytes());
	}
	
	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (out!=null) {
			out.close();
			// Clearing out makes a second close do nothing.
			out = null;
		}
	}

	private final static char[] HEX_DIGITS = { //
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', //
			'A', 'B', 'C', 'D', 'E', 'F' };

	public static String toHexString(byte[] buff) {
		return buff == null ? null : toHexString(buff, 0, buff.length);
	}

	public static String toHexString(byte[] buff, int offset, int len) {
		int bi;
		StringBuffer res = new StringBuffer();

		for (int j = 0; j < len; j++) {
			// Masking with 0xFF turns a negative byte into 0..255, so -1 becomes 255, both nibbles
			// are 15 and the result is "FF". It also keeps the HEX_DIGITS index in range.
			bi = buff[offset + j] & 0xFF;
			res.append(j == 0 ? "" : " ");
			res.append(HEX_DIGITS[bi >> 4]);
			res.append(HEX_DIGITS[bi & 0xF]);
		}
		return res.toString();
	}

	public static String toHexString(byte bt) {
		int bi = bt & 0xFF;
		return String.valueOf(HEX_DIGITS[bi >> 4]) + HEX_DIGITS[bi & 0xF];
	}

}
