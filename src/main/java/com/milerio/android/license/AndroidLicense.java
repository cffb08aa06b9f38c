package com.milerio.android.license;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.milerio.android.TApplication;
import com.milerio.commons.logger.ILogger;
import com.milerio.license.ILicense;
import com.milerio.license.moas.MOASLicense;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The license of the full application. validate() checks, on a thread of its own and in this
 * order:
 * <ol>
 * <li>a MOAS license file in the download folder (type 70);</li>
 * <li>else the data given with set(): a MOAS license key checked locally, or an activation code
 * sent to the MOAS server whose answer is checked (type 77);</li>
 * <li>else a MOAS key kept from an earlier validation, checked locally again (type 77);</li>
 * <li>else the Android Market license check (type 79).</li>
 * </ol>
 * A key is kept only after it validates. A kept key that no longer validates is dropped, and
 * the result is reported as not validated (-1) with a reset message.
 */
public class AndroidLicense implements ILicense<String>
{
    private static final String RESET_MESSAGE = "License reset";

    /** Store of the key kept after a successful validation. */
    private static final String PREFS_KEY = "license_key.pref";
    private static final String PREF_KEY = "key";

    /**
     * Shortest MOAS license key: the Base64 text of the 6 date characters and a 512 bit
     * signature. Shorter data is an activation code.
     */
    private static final int MIN_KEY_LENGTH = 96;

    /** Longest wait for the answer of the Android Market. */
    private static final long MARKET_TIMEOUT = 30000L;

    private static ILogger logger = LicenseInfo.logger;

    private TApplication m_app;
    private String m_sMarketPublicKey;
    private MOASLicense m_moas;
    private String m_sServerUrl;
    private MOASFileExt m_moasFile;

    private String m_sData;
    private String m_sKey;
    private volatile long m_lExpirationDate;
    private volatile int m_nType;
    private Throwable m_exError;
    private Thread m_thread;

    public AndroidLicense(TApplication app, String sMarketPublicKey, MOASLicense moasLicense, String sServerUrl,
                          MOASFileExt moasFile)
    {
        m_app = app;
        m_sMarketPublicKey = sMarketPublicKey;
        m_moas = moasLicense;
        m_sServerUrl = sServerUrl;
        m_moasFile = moasFile;

        m_sData = null;
        m_sKey = null;
        m_lExpirationDate = LICENSE_NOT_VALIDATE;
        m_nType = TYPE_ANDROID_MARKET;
        m_thread = null;
    }

    /**
     * @return true if the detail of a validation tells that the license was reset
     */
    public static boolean isLicenseResetMessage(String sDetail)
    {
        return (sDetail != null) && sDetail.startsWith(RESET_MESSAGE);
    }

    @Override
    public synchronized boolean validate(final ValidationListener listener)
    {
        // One validation at a time
        if (m_thread != null)
            return false;

        m_lExpirationDate = LICENSE_VALIDATING;
        m_thread = new Thread("License validation")
        {
            @Override
            public void run()
            {
                String sDetail;
                m_exError = null;
                try
                {
                    sDetail = validateLicense();
                }
                catch (Throwable ex)
                {
                    m_lExpirationDate = LICENSE_WRONG;
                    m_exError = ex;
                    sDetail = ex.getMessage();
                }
                synchronized (AndroidLicense.this)
                {
                    m_thread = null;
                }
                logger.debug("LIC: AndroidLicense: type %1$d, expiration %2$d: %3$s", m_nType, m_lExpirationDate, sDetail);
                listener.onValidation(AndroidLicense.this, sDetail, m_exError);
            }
        };
        m_thread.start();
        return true;
    }

    /**
     * Runs the checks in their order. Sets type and expiration date.
     * 
     * @return the detail of the result
     */
    private String validateLicense() throws Exception
    {
        // 1. license file in the download folder
        if ((m_moasFile != null) && m_moasFile.isLicenseFileAvailable())
        {
            m_moasFile.synchronizeLicenseFile();
            if (m_moas.loadLicenseKeyFromFile(m_moasFile) != null)
            {
                return validateMoas(TYPE_FILE, false);
            }
            logger.debug("LIC: AndroidLicense: no key in the license file: %s", m_moasFile.getError());
        }

        // 2. data given with set(), used by this validation only
        if (m_sData != null)
        {
            String sData = m_sData.trim();
            m_sData = null;
            m_nType = TYPE_MANUAL;
            if (sData.length() >= MIN_KEY_LENGTH)
            {
                m_moas.set(sData);
            }
            else
            {
                m_moas.retrieveLicenseKeyFromWeb(m_sServerUrl, sData);
            }
            return validateMoas(TYPE_MANUAL, true);
        }

        // 3. key kept from an earlier validation
        SharedPreferences prefs = m_app.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        String sKept = prefs.getString(PREF_KEY, null);
        if (sKept != null)
        {
            m_moas.set(sKept);
            String sDetail = validateMoas(TYPE_MANUAL, false);
            if (m_lExpirationDate <= 0L)
            {
                prefs.edit().remove(PREF_KEY).commit();
                m_lExpirationDate = LICENSE_NOT_VALIDATE;
                sDetail = RESET_MESSAGE + ": " + sDetail;
            }
            return sDetail;
        }

        // 4. Android Market
        return checkMarket();
    }

    /**
     * Validates the key of the MOAS license locally.
     * 
     * @param nType type of license to report
     * @param bKeep keep the key if it validates
     * @return the detail of the result
     */
    private String validateMoas(int nType, boolean bKeep)
    {
        final String[] asDetail = new String[1];
        m_moas.validate(new ValidationListener()
        {
            @Override
            public void onValidation(ILicense<?> license, String sDetail, Throwable ex)
            {
                asDetail[0] = sDetail;
                m_exError = ex;
            }
        });
        m_nType = nType;
        m_lExpirationDate = m_moas.getExpirationDate();
        if (m_lExpirationDate > 0L)
        {
            m_sKey = m_moas.get();
            if (bKeep)
            {
                m_app.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE).edit().putString(PREF_KEY, m_sKey).commit();
            }
        }
        return asDetail[0];
    }

    /**
     * Asks the Android Market and waits for its answer.
     * 
     * @return the detail of the result
     */
    private String checkMarket() throws InterruptedException
    {
        m_nType = TYPE_ANDROID_MARKET;

        final CountDownLatch latch = new CountDownLatch(1);
        final String[] asDetail = { "No answer from the Android Market" };
        m_lExpirationDate = LICENSE_WRONG;

        LicenseChecker checker = new LicenseChecker(m_app, m_sMarketPublicKey);
        try
        {
            checker.checkAccess(new LicenseCheckerCallback()
            {
                @Override
                public void allow(int reason)
                {
                    // The market license has no end date: it counts 30 years, as a purchase does
                    Calendar limit = Calendar.getInstance();
                    limit.add(Calendar.YEAR, 30);
                    m_lExpirationDate = limit.getTimeInMillis();
                    asDetail[0] = "Licensed by the Android Market";
                    latch.countDown();
                }

                @Override
                public void dontAllow(int reason)
                {
                    m_lExpirationDate = LICENSE_WRONG;
                    asDetail[0] = "Not licensed by the Android Market";
                    latch.countDown();
                }

                @Override
                public void applicationError(int errorCode)
                {
                    m_lExpirationDate = LICENSE_WRONG;
                    asDetail[0] = "Android Market license check error " + errorCode;
                    latch.countDown();
                }
            });
            latch.await(MARKET_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        finally
        {
            checker.onDestroy();
        }
        return asDetail[0];
    }

    @Override
    public synchronized void set(String data)
    {
        m_sData = data;
        m_lExpirationDate = LICENSE_NOT_VALIDATE;
    }

    /**
     * @return the key kept after a successful validation, or null
     */
    @Override
    public String get()
    {
        return m_sKey;
    }

    @Override
    public int getType()
    {
        return m_nType;
    }

    @Override
    public long getExpirationDate()
    {
        return m_lExpirationDate;
    }

    @Override
    public void dispose()
    {
        m_moas.dispose();
    }
}
