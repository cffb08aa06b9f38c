package com.milerio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** RandomDemo: the counter that decides when a demo jams. */
public class RandomDemoTest {

	/** Calls of next() up to and including each of the first 'cycles' jams. */
	private static int[] gaps(RandomDemo demo, int cycles) {
		int[] res = new int[cycles];
		for (int i = 0; i < cycles; i++) {
			int n = 1;
			while (demo.next())
				n++;
			res[i] = n;
			assertTrue("no jam within 1000 calls", n < 1000);
		}
		return res;
	}

	@Test
	public void unlicensedJamsOnceEveryMinToMaxCalls() {
		// Barcode Keyboard scans: exp -2, one demo every 4-5 scans
		int[] gaps = gaps(new RandomDemo(3, 5), 200);
		boolean seen4 = false, seen5 = false;
		for (int gap : gaps) {
			assertTrue("gap " + gap, gap == 4 || gap == 5);
			seen4 |= gap == 4;
			seen5 |= gap == 5;
		}
		assertTrue(seen4 && seen5);
		// shown on the first call, then within the rule
		RandomDemo first = RandomDemo.createShowOnFirstCall(7, 15, 0);
		assertEquals(false, first.next());
		for (int gap : gaps(first, 50))
			assertTrue("gap " + gap, gap >= 8 && gap <= 15);
	}

	@Test
	public void licenceDateDecidesWhetherItJams() {
		long future = System.currentTimeMillis() + 3600000L;
		long past = System.currentTimeMillis() - 3600000L;
		RandomDemo valid = RandomDemo.createShowOnFirstCall(1, 2, 0);
		valid.setExpirationDate(future);
		RandomDemo expiredAccepted = new RandomDemo(1, 2, past, false);
		RandomDemo expiredRejected = new RandomDemo(1, 2, past, true);
		RandomDemo validating = new RandomDemo(1, 2, ILicense.LICENSE_VALIDATING);
		boolean rejectedJams = false, validatingJams = false;
		for (int i = 0; i < 10; i++) {
			assertTrue(valid.next());
			assertTrue(expiredAccepted.next());
			rejectedJams |= !expiredRejected.next();
			validatingJams |= !validating.next();
		}
		assertTrue(rejectedJams);
		assertTrue(validatingJams);
	}
}
