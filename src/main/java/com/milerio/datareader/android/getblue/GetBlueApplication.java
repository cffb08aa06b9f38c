/*
 * Application subclass that supplies the GetBlue license info, a title that depends on demo mode,
 * and the GetBlue preference filter.
 */
package com.milerio.datareader.android.getblue;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.datareader.android.getblue.preference.PreferencesFilterGetBlue;
import com.milerio.datareader.android.license.LicenseInfo_GetBlue;

public class GetBlueApplication extends TApplication {

	private String title;

	@Override
	public LicenseInfo createLicenseInfo() {
		return new LicenseInfo_GetBlue(this);
	}

	@Override
	public String getTitle() {
		// The title is resolved once and cached, so the demo or full choice is fixed from the
		// first call.
		if (this.title == null)
			if (isDemo())
				this.title = getString(R.string.application_name_demo);
			else
				this.title = getString(R.string.application_name_full);

		return this.title;
	}

	@Override
	protected void addPreferenceFilters(PreferencesAdmin prefAdmin) {
		try {
			prefAdmin.registerFilter(PreferencesFilterGetBlue.createDefault());
		} catch (PreferenceException ex) {
			error(ex.getMessage());
		}
	}

}
