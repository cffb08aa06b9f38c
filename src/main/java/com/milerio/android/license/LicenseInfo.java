package com.milerio.android.license;

import android.support.annotation.NonNull;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.vending.billing.IabLicense;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.ILicense;
import com.milerio.license.NegativeLicense;
import com.milerio.license.moas.MOASLicense;

/**
 * Holds the expiration date of the application's current license and translates it into a
 * LicenseState. A negative value means missing, 0 means validating, and a positive value is the
 * expiration time in milliseconds.
 */
public class LicenseInfo
{
	
    public enum LicenseState
    {
        MISSING,
        VALIDATING,
        VALID,
        EXPIRED
    }

    protected static ILogger logger = LoggerFactory.getLogger("TEC-IT LicenseInfo");

    private TApplication m_app;

    private String m_sLicenseFile;
    /**
     * Null until the first validation; genExpirationDate() starts one on first use.
     */
    private Long m_lExpirationDate;
    private String m_sErrorDetail;

    /**
     * Optional external listener. It receives every validation result after this class has updated
     * its own state.
     */
    private ILicense.ValidationListener listener;

    /**
     * Billing and IAB licenses are kept and reused across validations, so they are never disposed
     * here, unlike other licenses.
     */
    private BillingLicense m_licBilling;
    private IabLicense m_licIab;

    private long m_lTimeLastValidation;
    private int m_nLicenseType;

    /**
     * Adopts the license result unless onLicenseChanged ignores it, and records an error detail
     * only while the state is MISSING. It then forwards to the external listener and finally
     * disposes licenses this class does not keep.
     */
    private class ValidationListener_Intern implements ILicense.ValidationListener
    {
        public void onValidation(ILicense<?> license, String sDetail, Throwable ex)
        {
            onLicenseChanged(license);
            
            if (logger.isDebugEnabled())
            	logger.debug("License validation: end validation %1$d -> %2$s", 
        				m_lExpirationDate, sDetail);

            if (getState(m_lExpirationDate) == LicenseState.MISSING)
            {
                logger.error("License validation error while setting data: %s", sDetail, ex);
                m_sErrorDetail = sDetail;
            }
            else
                m_sErrorDetail = null;
    
            if (LicenseInfo.this.listener != null)
            {
                LicenseInfo.this.listener.onValidation(license, sDetail, ex);
            }
            // Disposal comes last so the external listener can still read the license.
            if ((m_licBilling != license) && (m_licIab != license))
            {
                license.dispose();
            }
        }
    }

    public LicenseInfo(TApplication app)
    {
        super();
        m_app = app;
        m_sLicenseFile = m_app.getString(R.string.commons_MOAS_licenseFile);// Get Licensefile from configuration
        logger.trace("LIC: LicenseInfo: m_sLicenseFile set to '%s'", m_sLicenseFile);

        m_lExpirationDate = null;
        m_sErrorDetail = null;
        listener = null;

        m_licBilling = null;
        m_licIab = null;

        m_lTimeLastValidation = 0;
        m_nLicenseType = -1;
    }

    /**
     * Retrieve the license expiration date. If it is not yet set, calls {@link #validate()} to set
     * it.
     * 
     * @return expiration date in milliseconds from January 1, 1970,00:00:00.000 GMT. If zero, the
     *         validation is running; if negative, the license is missing.
     */
    public long genExpirationDate()
    {
        if (m_lExpirationDate == null)
        {
            validate();
        }
        else
        {
            // If the license has expired, retry the validation at most once per hour
            if ((m_lExpirationDate > 5000) && (m_lExpirationDate < System.currentTimeMillis()))
            {
                long now = System.currentTimeMillis();
                // 1000 * 60 * 60 = 3,600,000 ms. m_lTimeLastValidation starts at 0, so the first
                // retry after expiry always runs.
                if ((now - m_lTimeLastValidation) > (1000 * 60 * 60)) // 1h
                {
                	m_lTimeLastValidation = now;
                    
                    logger.debug("Starting license acquisition procedure...");
					validate();
                }
            }
        }
        // validate() always assigns the license's value, so the field is not null here.
        return m_lExpirationDate;
    }

    public boolean validateAndSetLicenseData(String sLicenseData)
    {
        ILicense<String> license = createDefaultLicense();

        if (sLicenseData != null)
        {
            try
            {
                m_lExpirationDate = -1L;
                license.set(sLicenseData);
            }
            catch (Exception ex)
            {
                // The error is reported to the external listener, but validate(license) below
                // still runs and overwrites this value with the license's own date.
                m_lExpirationDate = -3L;
                logger.error("License validation error while setting data", ex);
                if (listener != null)
                    listener.onValidation(license, "Error while setting data", ex);
            }
        }
        return validate(license);
    }

    /**
     * Validates the default license: the {@link IabLicense} if available, otherwise depending on
     * the 'demo' property: <ul> <li> <code>true</code> - create a {@link NegativeLicense}</li>
     * <li> <code>false</code> - create a {@link AndroidLicense} </li> </ul>
     * 
     * @return <code>true</code> if must wait the result of the validation.
     */
    public boolean validate()
    {
        return validate(createDefaultLicense());
    }

    /**
     * Validates the provided license.
     * 
     * @param license license instance
     * @return <code>true</code> if must wait the result of the validation.
     */
    protected boolean validate(@NonNull ILicense<String> license)
    {
        boolean res = false;
        
        // Remember billing and IAB licenses so they are reused and excluded from disposal.
        if (license instanceof BillingLicense)
            m_licBilling = (BillingLicense) license;
        else if (license instanceof IabLicense)
            m_licIab = (IabLicense) license;
    
        m_nLicenseType = license.getType();
        m_lExpirationDate = license.getExpirationDate();
        // Only a license at -1 is validated; any other value is adopted as is.
        if (m_lExpirationDate == -1L)
        {
            // Set before license.validate(), because the listener may be called synchronously and
            // its result must not be overwritten afterwards.
            m_lExpirationDate = 0L;
            res = license.validate(new ValidationListener_Intern());
    
            if (!res)
            {
                logger.debug("License validation for " + license + " not started!");
                // Not started, for example because a validation is already running for this
                // license. The state returns to -1 so a later call tries again.
                m_lExpirationDate = -1L;
            }
            else
            {
                if (logger.isDebugEnabled())
                	logger.debug("License validation started");
            }
        }
        // A license that was not started and is not kept gets no callback, so it is disposed here.
        if (!res && (m_licBilling != license) && (m_licIab != license))
        {
            license.dispose();
        }
        return res;
    }

    /**
     * Create a {@link ILicense} instance.
     * 
     * @return new instance
     */
    protected ILicense<String> createDefaultLicense()
    {
        ILicense<String> res = getIabLicense();
        if (res == null)
        {
            if (!m_app.isDemo())
            {
                MOASLicense moasLicense = new MOASLicense(m_app, logger);
                logger.trace("LIC: TApplication.createDefaultLicense: Create new Android License");
                return new AndroidLicense(m_app,
                                              m_app.getString(R.string.commons_android_market_publickey),
                                              moasLicense, 
                                              m_app.getString(R.string.commons_MOAS_server_url),
                                              MOASFileExt.create(m_app, m_app, m_sLicenseFile));
            }
            // A demo application without an IAB license gets a NegativeLicense of type 68.
            res = new NegativeLicense(68);
        }
        return res;
    }

    /**
     * Create a {@link BillingLicense} instance. Can be <code>null</code>.
     * @deprecated
     * @return new instance
     */
    @Deprecated
    protected BillingLicense createBillingLicense()
    {
        return null;
    }

    /**
     * Create a {@link IabLicense} instance. Can be <code>null</code>.
     * 
     * @return new instance
     */
    protected IabLicense createIabLicense()
    {
        // Returns null here, so getIabLicense() yields null and createDefaultLicense() falls back,
        // unless a subclass overrides this.
        return null;
    }

    /**
     * Returns false when the result is ignored, leaving the current expiration date and type
     * unchanged. Type 66 is the one BillingLicense reports.
     */
    protected boolean onLicenseChanged(ILicense<?> license)
    {
        boolean bDone;

        // Ignore a missing billing license while a license is already available
        if ((getState(license.getExpirationDate()) == LicenseState.MISSING)
            && isLicenseAvailable(m_lExpirationDate) && license.getType() == 66)
        {
            logger.info("Ignoring the upgrade in-app billing wrong license");
            bDone = false;
        }
        else
        {
            m_nLicenseType = license.getType();
            m_lExpirationDate = license.getExpirationDate();

            logger.info("License expiration: %d", m_lExpirationDate);

            bDone = true;
        }
        return bDone;
    }

    protected TApplication getApplication()
    {
        return m_app;
    }

    /**
     * Indicate whether this application runs in "demo" mode.
     * 
     * @return <code>true</code> if the application is running in "demo" mode, <code>false</code> if
     *         it is not.
     */
    public boolean isDemo()
    {
        // Is Android-Billing-Subscription?
        return ((m_nLicenseType != 66) && m_app.isDemo());
    }

    /**
     * Never null; an empty string means there is no error.
     */
    public String getErrorDetail()
    {
        return m_sErrorDetail == null ? "" : m_sErrorDetail;
    }

    /**
     * Retrieve actual license type.
     * 
     * @return see object types implemented on {@link ILicense}
     */
    public int getLicenseType()
    {
        return m_nLicenseType;
    }

    /**
     * Returns the result of the license validation.
     * 
     * @return <code>true</code> if the license is not expired, or <code>false</code> if the license
     *         has just expired or it's <b>missing</b>...
     */
    public static boolean isLicenseValid(long nExpirationDate)
    {
        return (getState(nExpirationDate) == LicenseState.VALID);
    }

    /**
     * Returns the result of the license validation.
     * 
     * @return <code>true</code> if the license is not expired, or <code>false</code> if the license
     *         has just expired or it's <b>missing</b>...
     */
    public boolean isLicenseValid()
    {
        // May start a validation through genExpirationDate(); while that validation is running,
        // the result is false.
        return (isLicenseValid(genExpirationDate()));
    }

    public boolean isExpired()
    {
        return !isLicenseValid();
    }

    /**
     * Indicate whether this product has a license or not.
     * 
     * @return <code>true</code> if <i>valid</i> or <i>expired</i>.
     */
    public static boolean isLicenseAvailable(long nExpirationDate)
    {
        LicenseState eState = getState(nExpirationDate);
        return (!(eState == LicenseState.MISSING) && !(eState == LicenseState.VALIDATING));
    }

    /**
     * Indicate whether this product has a license or not.
     * 
     * @return <code>true</code> if <i>valid</i> or <i>expired</i>.
     */
    public boolean isLicenseAvailable()
    {
        return isLicenseAvailable(genExpirationDate());
    }

    /**
     * Retrieve the value of the expiration date, translated into the internal state.
     * 
     * @param nExpirationDate the expiration date value
     * @return one of the states
     */
    public static LicenseState getState(long nExpirationDate)
    {
        // Example: a date equal to the current time is VALID, and one millisecond earlier is
        // EXPIRED.
        LicenseState eState;

        if (nExpirationDate < 0L)
        {
            eState = LicenseState.MISSING;
        }
        else if (nExpirationDate == 0L)
        {
            eState = LicenseState.VALIDATING;
        }
        else if (nExpirationDate >= System.currentTimeMillis())
        {
            eState = LicenseState.VALID;
        }
        else
        {
            eState = LicenseState.EXPIRED;
        }

        return eState;
    }

    /**
     * Retrieve the value of the expiration date, translated into the internal state.
     * 
     * @return one of the states
     */
    public LicenseState getState()
    {
        return getState(genExpirationDate());
    }

    /**
     * Rejects every value until a validation has set a date. Example: with 1000 stored, 500 is
     * accepted and 2000 is rejected.
     */
    public boolean setExpirationDate(long value)
    {
        boolean changed;

        // Only allow lowering the current expiration date
        if ((m_lExpirationDate != null) && (value <= m_lExpirationDate))
        {
            m_lExpirationDate = value;
            changed = true;
        }
        else
        {
            changed = false;
        }
        return changed;
    }

    public void setValidationListener(ILicense.ValidationListener listener)
    {
        this.listener = listener;
    }

    /**
     * @return the billingLicense
     */
    public BillingLicense getBillingLicense()
    {
        // A disposed instance is replaced; with the default createBillingLicense() the result is
        // null.
        if ((m_licBilling == null) || m_licBilling.isDisposed())
        {
            m_licBilling = createBillingLicense();
        }
        return m_licBilling;
    }

    /**
     * @return the iabLicense
     */
    public IabLicense getIabLicense()
    {
        if ((m_licIab == null) || m_licIab.isDisposed())
        {
            m_licIab = createIabLicense();
        }
        return m_licIab;
    }
}
