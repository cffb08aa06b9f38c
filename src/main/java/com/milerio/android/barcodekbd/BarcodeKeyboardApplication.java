/*
 * Supplies the application title, choosing the demo or full name string by super.isDemo() and
 * caching it after the first call, and registers the ZXing and barcode-keyboard preference
 * filters, reporting any PreferenceException through error.
 */
package com.milerio.android.barcodekbd;

import com.milerio.android.TApplication;
import com.milerio.android.barcodekbd.preference.PreferencesFilterBarcodeKeyboard;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.zxing.client.android.preference.PreferencesFilterZxing;

public class BarcodeKeyboardApplication extends TApplication {

	private String title = null;

	@Override
	public String getTitle() {
		if (title == null) {
			title = getString(super.isDemo() ? R.string.application_name_demo : R.string.application_name_full);
		}
		return title;
	}

	@Override
	protected void addPreferenceFilters(PreferencesAdmin prefAdmin) {
		try {
			// If this registration throws, the barcode-keyboard filter below is never registered.
			prefAdmin.registerFilter(PreferencesFilterZxing.createDefault(this));
			prefAdmin.registerFilter(PreferencesFilterBarcodeKeyboard.createDefault(this));
		} catch (PreferenceException ex) {
			error(ex.getMessage());
		}
	}

}
