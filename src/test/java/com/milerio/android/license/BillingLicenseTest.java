/*
 * Exercises BillingLicense against the billing store's owned-purchase list. With nothing owned,
 * validation, the purchase flow, a cancelled flow and an unsigned purchase each fail with their
 * own message, while a purchase added to the store validates. Result wraps the listener in a
 * latch, and await() blocks up to five seconds for its detail text. The @After hook clears the
 * owned purchases, which are held through static calls and would otherwise carry over to the next
 * test.
 */
package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.android.vending.billing.GooglePlayBilling;
import com.milerio.android.commons.R;
import com.milerio.license.ILicense;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** BillingLicense (a library call: both applications switch billing off) over the unpaid store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingLicenseTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * A one-shot listener: its latch opens once, so each call that reports needs a fresh Result.
	 */
	static class Result implements ILicense.ValidationListener {
		private final CountDownLatch done = new CountDownLatch(1);
		private String detail;

		@Override
		public void onValidation(ILicense<?> license, String detail, Throwable cause) {
			this.detail = detail;
			done.countDown();
		}

		/**
		 * Returns the detail once the callback has run, or fails the test after five seconds.
		 */
		String await() throws InterruptedException {
			assertTrue("no validation result", done.await(5, TimeUnit.SECONDS));
			return detail;
		}
	}

	/**
	 * Each test builds its own licence from the public key resource.
	 */
	private BillingLicense newLicense() throws Exception {
		return new BillingLicense(ctx, ctx.getString(R.string.commons_android_market_publickey));
	}

	@After
	public void forgetPurchases() {
		GooglePlayBilling.clearOwnedPurchases();
	}

	@Test
	public void unpaidStoreGivesNoLicenseAndRefusesPurchases() throws Exception {
		BillingLicense license = newLicense();
		Result query = new Result();
		assertTrue(license.validate(query));
		assertEquals("No license acquired", query.await());
		// After the refused query the expiration is LICENSE_WRONG and no SKU is held.
		assertEquals(ILicense.LICENSE_WRONG, license.getExpirationDate());
		assertEquals(null, license.get());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Result flow = new Result();
		// 9999 is the request code handed to the flow; with the store unavailable, the listener
		// gets the service-unavailable message formatted with -101.
		license.startPurchaseFlow("android.test.purchased", activity, 9999, flow);
		assertEquals(ctx.getString(R.string.commons_billing_license_msg_ERR_SERVICE_UNAVAILABLE, -101), flow.await());

		Result cancelled = new Result();
		// A cancelled result returns false and reports the user-cancelled message formatted with
		// -107.
		assertFalse(license.finishPurchaseFlow(Activity.RESULT_CANCELED, null, cancelled));
		assertEquals(ctx.getString(R.string.commons_billing_license_msg_ERR_USER_CANCELLED, -107), cancelled.await());

		// The static test product, unsigned as the store hands it out, does not verify
		license.set("{\"productId\":\"android.test.purchased\",\"purchaseState\":0,\"purchaseTime\":1}", "");
		// set() stored a purchase with an empty signature, so this validation checks it against
		// the public key.
		Result forged = new Result();
		license.validate(forged);
		assertEquals(ctx.getString(R.string.commons_billing_license_msg_ERR_VERIFICATION_FAILED, -105), forged.await());
		// A stored purchase that fails verification leaves the expiration at LICENSE_NOT_VALIDATE
		// rather than LICENSE_WRONG.
		assertEquals(ILicense.LICENSE_NOT_VALIDATE, license.getExpirationDate());
	}

	@Test
	public void onlyAnOwnedPurchaseValidates() throws Exception {
		// Bought one second ago, so the purchase time lies in the past.
		long bought = System.currentTimeMillis() - 1000L;
		GooglePlayBilling.addOwnedPurchase("full_version", bought);
		BillingLicense license = newLicense();
		Result query = new Result();
		license.validate(query);
		assertEquals("Found acquired license", query.await());
		assertEquals("full_version", license.get());
		// The owned SKU comes back from get() and gives an expiration later than now.
		assertTrue(license.getExpirationDate() > System.currentTimeMillis());
	}
}
