/*
 * Holds a license key that an external service validates asynchronously. validate hands the stored
 * key to validateServiceLicense, and the reply comes back through onServiceLicenseValidated, which
 * stores the type and expiration date and notifies the waiting listener once. A non-null listener
 * field marks a validation in progress.
 */
package com.milerio.android.license;

import com.milerio.license.ILicense;

public class ServiceLicense implements ILicense<String>
{
	private long	expirationDate		= 0;
	private Integer	licenseType			= null;
	private String	licenseKey			= null;
	private ValidationListener listener	= null;
	
	private ServiceLicense()
	{}

	@Override
	public boolean validate(ValidationListener listener)
	{
		boolean bResult = true;
		
		// A caller with a different listener is refused while a validation is pending; the same
		// listener may call again.
		if (this.listener != null && this.listener != listener)
		{
			bResult = false;
		}
		else
		{
			this.listener = listener;
			if (licenseType != null)
			{
				if (licenseKey != null)
				{
					String sKey = licenseKey;
					// The key is cleared before the service call, so a later validate without a
					// new set reports "Saved license" at once.
					licenseKey = null;
					validateServiceLicense(sKey);
				}
				else
				{
					listener.onValidation(this, "Saved license", null);
					this.listener = null;
				}
			}
		}

		return bResult;
	}

	@Override
	public void set(String data) throws Exception
	{
		// The listener stays set from the service hand-off until the reply clears it.
		if (listener != null)
		{
			throw new Exception("Validation in progress! Please, wait the service response");
		}
		licenseKey = data;
	}
	
	@Override
	public String get()
	{
		return licenseKey;
	}

	@Override
	public int getType()
	{
		// Until a service reply stores a type, the character code of 'O' is returned.
		return licenseType == null ? 'O' : licenseType;
	}

	@Override
	public long getExpirationDate()
	{
		return expirationDate;
	}
	
	@Override
	public void dispose()
	{}
	
	protected void validateServiceLicense(String licenseKey)
	{
		/* Subclasses call the service and onServiceLicenseValidated when the response is available */
	}

	protected void onServiceLicenseValidated(int licenseType, long licenseExpirationDate, String detail, Throwable ex)
	{
		this.licenseType = licenseType;
		this.expirationDate = licenseExpirationDate;
		if (listener != null)
		{
			listener.onValidation(this, detail, ex);
			// Clearing the listener lets the next validate or set go ahead.
			listener = null;
		}
	}
}
