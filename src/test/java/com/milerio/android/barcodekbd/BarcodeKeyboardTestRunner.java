package com.milerio.android.barcodekbd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test in the Barcode Keyboard program: its manifest and resource APK, named in
 * barcodekbd/test_config.properties, instead of the data reader's com/android/tools/test_config.properties.
 */
public class BarcodeKeyboardTestRunner extends RobolectricTestRunner {

	public BarcodeKeyboardTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = new Properties();
		try (InputStream in = BarcodeKeyboardTestRunner.class.getResourceAsStream("/barcodekbd/test_config.properties")) {
			properties.load(in);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return properties;
	}
}
