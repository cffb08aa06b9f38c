/*
 * Runs in-app billing under an application that switches it on. IabApplication gives LicenseInfo
 * an IabLicense and creates an Environment that supplies the public key, a purchase request code,
 * a fresh state and two SKU lists. The test lets the main looper run the environment's start, then
 * checks three things: nothing is owned, the licence stays MISSING, and IabListActivity shows an
 * empty list and no error once its wait layout is hidden.
 */
package com.milerio.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.vending.billing.activity.IabListActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * In-app billing, switched off in both applications: an environment started as an application's
 * createIabEnvironment would, over the unpaid store, owns nothing and lists nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = IabEnvironmentTest.IabApplication.class)
public class IabEnvironmentTest {

	/** An application that switches in-app billing on. */
	public static class IabApplication extends TApplication {
		@Override
		protected LicenseInfo createLicenseInfo() {
			return new LicenseInfo(this) {
				@Override
				protected IabLicense createIabLicense() {
					return new IabLicense();
				}
			};
		}

		@Override
		public IabEnvironment createIabEnvironment() {
			IabEnvironment._This = null; // one per application; the test runs several
			return IabEnvironment.create(new Environment(this));
		}
	}

	/**
	 * Supplies what IabEnvironment leaves to its subclasses; each hook returns a new object or a
	 * fixed value.
	 */
	static class Environment extends IabEnvironment {
		Environment(Context ctx) {
			super(ctx);
		}

		@Override
		protected String getPublicKey() {
			return getContext().getString(R.string.commons_android_market_publickey);
		}

		@Override
		protected IabAdmin createIabAdmin(IabEnvironment env, Activity act) {
			// Purchases started from this admin use request code 10001.
			return new IabAdmin(env, act) {
				@Override
				public int getPurchaseRequestCode() {
					return 10001;
				}
			};
		}

		@Override
		protected IabState createIabState() {
			return new IabState();
		}

		@Override
		public List<String> getItemSkuList() {
			// The items and the subscription queried from the store; none of them is owned here.
			return Arrays.asList("android.test.purchased", "full_version");
		}

		@Override
		public List<String> getSubscriptionSkuList() {
			return Arrays.asList("yearly");
		}
	}

	@Test
	public void environmentAndListShowNoOwnedItem() throws Exception {
		TApplication app = (TApplication) RuntimeEnvironment.getApplication();
		// Runs what creating the environment posted to the main thread before its state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(IabEnvironment.instance().getState().getPurchasedSkuListCopy().isEmpty());
		// the in-app licence is the default one, and stays unpaid
		LicenseInfo info = app.getLicenseInfo();
		assertEquals(LicenseInfo.LicenseState.MISSING, info.getState());
		assertEquals(66, info.getLicenseType());

		IabListActivity list = Robolectric.buildActivity(IabListActivity.class).setup().get();
		// Polls every 20 ms for up to 10 seconds, idling the main looper each time so that results
		// posted by the store query can hide the wait layout.
		long end = System.currentTimeMillis() + 10000L;
		View empty = list.findViewById(R.id.commons_billing_iab_txtListEmpty);
		while (list.findViewById(R.id.commons_billing_iab_layWait).getVisibility() == View.VISIBLE
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once loading ends, the list layout and the empty text are visible, the error text is
		// gone, and there are no product rows.
		assertEquals(View.VISIBLE, list.findViewById(R.id.commons_billing_iab_layList).getVisibility());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.commons_billing_iab_txtError).getVisibility());
		assertEquals(0, ((ListView) list.findViewById(R.id.commons_billing_iab_lvProducts)).getCount());
	}
}
