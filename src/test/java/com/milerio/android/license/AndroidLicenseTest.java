/*
 * Checks the full build's licence paths under Robolectric, each ending in the MISSING state. The
 * three paths are a licence file in the download folder, the store check when that file belongs to
 * another product, and a kept key that no longer validates. validate() registers a Result
 * listener, starts the check and blocks on the listener's latch, so each test can read the type,
 * expiration value and detail the licence reported. The @After hook deletes the licence file in
 * both the download and the internal place, so one test's file cannot reach the next.
 */
package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.util.FileUtil;
import com.milerio.license.ILicense;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The licence of the full build (AndroidLicense, as LicenseInfo creates it): every path refuses
 * when no licence was bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TApplication.class)
public class AndroidLicenseTest {

	private TApplication app;
	private LicenseInfo info;

	/**
	 * Records what the licence reported in its one callback; the latch opens only after the fields
	 * are set, so a reader that waited on it sees them filled.
	 */
	static class Result implements ILicense.ValidationListener {
		private final CountDownLatch done = new CountDownLatch(1);
		String detail;
		int type;
		long exp;

		@Override
		public void onValidation(ILicense<?> license, String detail, Throwable cause) {
			this.detail = detail;
			this.type = license.getType();
			this.exp = license.getExpirationDate();
			done.countDown();
		}
	}

	@Before
	public void setUp() {
		app = (TApplication) RuntimeEnvironment.getApplication();
		info = app.getLicenseInfo();
	}

	@After
	public void removeLicenseFiles() {
		FileUtil.getDownloadFile(app.getString(R.string.commons_MOAS_licenseFile)).delete();
		FileUtil.getInternalFile(app, app.getString(R.string.commons_MOAS_licenseFile)).delete();
	}

	/**
	 * Fails when validateAndSetLicenseData starts no check or no callback arrives within 30
	 * seconds; the tests pass null data, so the file or the kept key is what gets checked.
	 */
	private Result validate(String data) throws InterruptedException {
		Result res = new Result();
		info.setValidationListener(res);
		assertTrue("validation not started", info.validateAndSetLicenseData(data));
		assertTrue("no validation result", res.done.await(30, TimeUnit.SECONDS));
		assertEquals(LicenseInfo.LicenseState.MISSING, info.getState());
		return res;
	}

	/**
	 * Writes a licence file for the given product id into the download place, creating its folder
	 * first; the tests pass either the app's own id or that id plus one.
	 */
	private File licenseFile(int product) throws Exception {
		File file = FileUtil.getDownloadFile(app.getString(R.string.commons_MOAS_licenseFile));
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<license_file version=\"1.0\">\n"
				+ "<milerio_license_list product=\"" + product + "\" kind=\"1\">\n"
				+ "<license licensee_id=\"Example Org\" hash=\"MDYzMDk5AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8gISIjJCUmJygpKissLS4vMDEyMzQ1Njc4OTo7PD0+P0BBQkNERUZH\"/>\n"
				+ "</milerio_license_list>\n</license_file>\n");
		out.close();
		return file;
	}

	/**
	 * Reads the key kept in the licence preferences, or null when none is kept.
	 */
	private String keptKey() {
		return app.getSharedPreferences("license_key.pref", Context.MODE_PRIVATE).getString("key", null);
	}

	@Test
	public void licenceFileInDownloadIsReadAndItsKeyRefused() throws Exception {
		licenseFile(app.getProductId());
		Result res = validate(null);
		// For its own product the file is taken as the licence, and its key is refused with
		// LICENSE_WRONG.
		assertEquals(ILicense.TYPE_FILE, res.type);
		assertEquals(ILicense.LICENSE_WRONG, res.exp);
		// accepted for this product, so copied into the application's memory
		assertTrue(FileUtil.getInternalFile(app, app.getString(R.string.commons_MOAS_licenseFile)).exists());
	}

	@Test
	public void licenceFileOfAnotherProductIsIgnoredAndTheMarketRefuses() throws Exception {
		// A product id one above the app's own makes the file belong to another product.
		licenseFile(app.getProductId() + 1);
		Result res = validate(null);
		assertFalse(FileUtil.getInternalFile(app, app.getString(R.string.commons_MOAS_licenseFile)).exists());
		// With the file ignored, the check falls through to the store, which reports no licence.
		assertEquals(ILicense.TYPE_ANDROID_MARKET, res.type);
		assertEquals(ILicense.LICENSE_WRONG, res.exp);
		assertEquals("Not licensed by the Android Market", res.detail);
	}

	@Test
	public void keptKeyThatNoLongerValidatesIsReset() throws Exception {
		// commit() writes the key synchronously, so it is in place before validation reads it.
		app.getSharedPreferences("license_key.pref", Context.MODE_PRIVATE).edit()
				.putString("key", "MDYzMDk5AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8gISIjJCUmJygpKissLS4vMDEyMzQ1Njc4OTo7PD0+P0BBQkNERUZH")
				.commit();
		Result res = validate(null);
		assertEquals(ILicense.LICENSE_NOT_VALIDATE, res.exp);
		assertTrue(res.detail, AndroidLicense.isLicenseResetMessage(res.detail));
		// The refused key is removed from the preferences.
		assertNull(keptKey());
	}
}
