/*
 * Checks Converter's text forms. Byte arrays must match the JDK's Base64 encoder in both
 * directions, and malformed Base64 must raise ConverterException. Doubles drop tiny fractions, and
 * ISO and US date texts parse to epoch milliseconds.
 */
package com.milerio.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Converter: bytes travel as Base64 text, numbers as plain text. */
public class ConverterTest {

	@Test
	public void bytesRoundTripAsBase64() throws Exception {
		// Lengths 0 to 4 cover every padding case: 1 byte ends in two "=", 2 bytes in one, 0 and 3
		// bytes in none, and 4 bytes start a new group. The byte values 0xF0, 0xF7, 0xFE and then
		// 0x105 cut to 0x05 test high bytes and the wrap.
		for (int n = 0; n < 5; n++) {
			byte[] data = new byte[n];
			for (int i = 0; i < n; i++) {
				data[i] = (byte) (0xF0 + i * 7);
			}
			String text = Converter.toString(data);
			assertEquals(java.util.Base64.getEncoder().encodeToString(data), text);
			assertArrayEquals(data, Converter.toBytes(text));
		}
		// line breaks from wrapped encoders are skipped
		assertArrayEquals("hello".getBytes("UTF-8"), Converter.toBytes("aGVs\nbG8="));
	}

	@Test
	public void malformedBase64IsAConverterError() {
		// One text each of wrong length, with a bad character, with padding in the middle, and of
		// padding only.
		for (String text : new String[] { "abc", "ab!d", "a=bc", "====" }) {
			try {
				Converter.toBytes(text);
				fail(text + " accepted");
			} catch (ConverterException expected) {
			}
		}
	}

	@Test
	public void numbersAndDates() throws Exception {
		// A fraction of 1e-8 is dropped, while one of 0.5 is kept.
		assertEquals("2", Converter.toString(2.00000001));
		assertEquals("2.5", Converter.toString(2.5));
		assertEquals(Long.valueOf(1349108430000L), Converter.toDate("2012-10-01T16:20:30Z"));
		// a US date has the month first
		assertEquals(Converter.toDate("2012-10-31"), Converter.toDate("10/31/2012"));
	}
}
