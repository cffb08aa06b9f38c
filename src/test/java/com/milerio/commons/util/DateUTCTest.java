/*
 * Checks DateUTC with the default zone set to GMT+01:00 and restored after each test, so local
 * formatting shows a non-zero offset. Text with Z or a numeric offset parses to the same instant,
 * and fractional seconds add milliseconds. An empty text gives null, and impossible dates or zones
 * raise ConverterException.
 */
package com.milerio.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** DateUTC: ISO 8601 text with offsets to an instant and back, in a zone that is not UTC. */
public class DateUTCTest {

	private TimeZone saved;

	@Before
	public void zone() {
		// Saved before the change so the @After hook can put the JVM-wide default back for other
		// tests.
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
	}

	@After
	public void restore() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void parsesOffsetsAndFormatsInTheLocalZone() throws Exception {
		long instant = 1349108430000L; // 2012-10-01T16:20:30Z
		assertEquals(instant, DateUTC.parse("2012-10-01T16:20:30Z").getTimeInMillis());
		// 12:10:30 at -04:10 plus 4 h 10 min is 16:20:30 UTC; 18:20:30.250 at +02:00 minus 2 h is
		// the same time plus 250 ms.
		assertEquals(instant, DateUTC.parse("2012-10-01T12:10:30-04:10").getTimeInMillis());
		assertEquals(instant + 250, DateUTC.parse("2012-10-01T18:20:30.250+02:00").getTimeInMillis());
		// Formatting uses the default zone: 16:20:30 UTC is 17:20:30 at +01:00.
		assertEquals("2012-10-01T17:20:30+01:00", DateUTC.format(instant));
		assertEquals("2012-10-01", DateUTC.parse("2012-10-01").toString());
		assertNull(DateUTC.parse(""));
	}

	@Test
	public void rejectsImpossibleDatesAndZones() {
		// A day past the month's end, an unknown zone letter, and text that is no date at all.
		for (String text : new String[] { "1977-02-31", "2012-10-01T16:20:30X", "aa" }) {
			try {
				DateUTC.parse(text);
				fail(text + " accepted");
			} catch (ConverterException expected) {
			}
		}
	}
}
