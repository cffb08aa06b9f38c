/*
 * Checks how LicenseInfo maps an expiration value to a state and to its two availability tests. It
 * then checks the full build's first query, which starts a check and ends in MISSING. The second
 * test polls getState every 20 ms for up to 30 seconds until the check leaves VALIDATING.
 */
package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo.LicenseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** LicenseInfo: expiration value to state, and the first query of the full build. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TApplication.class)
public class LicenseInfoTest {

	@Test
	public void expirationValueMapsToState() {
		long now = System.currentTimeMillis();
		// Each negative value tried maps to MISSING and 0 maps to VALIDATING; a positive value is
		// VALID while it lies after now and EXPIRED once it has passed.
		for (long missing : new long[] { -1L, -2L, -3L })
			assertEquals(LicenseState.MISSING, LicenseInfo.getState(missing));
		assertEquals(LicenseState.VALIDATING, LicenseInfo.getState(0L));
		assertEquals(LicenseState.VALID, LicenseInfo.getState(now + 60000L));
		assertEquals(LicenseState.EXPIRED, LicenseInfo.getState(now - 60000L));

		assertFalse(LicenseInfo.isLicenseAvailable(-2L));
		assertFalse(LicenseInfo.isLicenseAvailable(0L));
		// An expired licence still counts as available but not as valid: available needs a
		// positive value, while valid needs one after now.
		assertTrue(LicenseInfo.isLicenseAvailable(now - 60000L));
		assertFalse(LicenseInfo.isLicenseValid(now - 60000L));
		assertTrue(LicenseInfo.isLicenseValid(now + 60000L));
	}

	@Test
	public void firstQueryValidatesAndEndsMissing() throws Exception {
		LicenseInfo info = ((TApplication) RuntimeEnvironment.getApplication()).getLicenseInfo();
		// no date can be set before a validation
		assertFalse(info.setExpirationDate(System.currentTimeMillis() + 60000L));
		// the first query starts the check of the full build's licence
		assertEquals(LicenseState.VALIDATING, info.getState());
		long end = System.currentTimeMillis() + 30000L;
		// Ends as soon as the state leaves VALIDATING; the 30-second bound keeps a stuck check
		// from hanging the test.
		while (info.getState() == LicenseState.VALIDATING && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(LicenseState.MISSING, info.getState());
		assertEquals(79, info.getLicenseType());
		assertFalse(info.isLicenseValid());
		// a date can only be lowered
		assertFalse(info.setExpirationDate(System.currentTimeMillis() + 60000L));
		// -3 is one of the MISSING values, so lowering the date to it keeps the state MISSING.
		assertTrue(info.setExpirationDate(-3L));
	}
}
