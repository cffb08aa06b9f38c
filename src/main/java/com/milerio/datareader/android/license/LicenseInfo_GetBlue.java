/*
 * Chooses the license object for this feature. Service callers get the inherited default license.
 * Other callers get a negative license in demo mode, or else a ServiceLicense built from the
 * application.
 */
package com.milerio.datareader.android.license;

import com.milerio.android.TApplication;
import com.milerio.android.license.LicenseInfo;
import com.milerio.datareader.android.getblue.ServiceLicense;
import com.milerio.license.ILicense;
import com.milerio.license.NegativeLicense;

/**
 * GetBlue feature license info.
 */
public class LicenseInfo_GetBlue extends LicenseInfo {

	public LicenseInfo_GetBlue(TApplication application) {
		super(application);
	}

	public ILicense<String> createLicense(boolean forService) {
		ILicense<String> res=null;
		if (forService)
			res = super.createDefaultLicense();
		else
			if (isDemo())
				res = new NegativeLicense(68);
			else
				try {
					res = new ServiceLicense(getApplication());
				} catch (Throwable e) {
					logger.error("Error while connecting with the service", e);
					res = new NegativeLicense(77);
				}
		return res;
	}
	
	/**
	 * Routes the default through createLicense(false); the service branch calls
	 * super.createDefaultLicense() directly, so it doesn't recurse back here.
	 */
	protected ILicense<String> createDefaultLicense() {
		return createLicense(false);
	}

}
