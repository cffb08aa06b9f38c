/*
 * Wraps a GooglePlayBilling client as a license whose data is either a purchased SKU or a
 * "signature#purchaseData" string, and whose expiration date also serves as a status code. When no
 * data is held, validate starts a background thread that queries existing purchases; when data is
 * held, it checks that data on the calling thread through notifyPurchase. Both paths fill an
 * OnBillingPurchaseListener, which keeps the newest purchase with status 0 and writes licenseData
 * and expirationDate back into the license. notifyGooglePlayBilling then reports the outcome to
 * the ValidationListener. The billing client is shared by every path, and after dispose isDisposed
 * reports true.
 */
package com.milerio.android.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.GooglePlayBilling;
import com.android.vending.billing.GooglePlayBillingException;
import com.milerio.android.commons.R;
import com.milerio.license.ILicense;

import java.util.Calendar;

/**
 * In-App Billing license.
 */
public class BillingLicense implements ILicense<String>
{
    /**
     * Set to null by dispose; it is also the lock that guards the creation of task in validate.
     */
    private GooglePlayBilling   billing;

    /**
     * Holds the background query while it runs, and is null otherwise; validate starts a new query
     * only while this is null.
     */
    private BillingTask         task;

    /**
     * Holds either a SKU found by a purchase query or signature + '#' + purchase data; while it is
     * null, validate queries purchases instead of checking stored data.
     */
    private String              licenseData;

    /**
     * Means -1 not yet validated or failed with an exception, 0 query running, -2 finished without
     * a license, and -3 no qualifying purchase or purchase flow not launched; a positive value is
     * the purchase time plus 30 years in milliseconds.
     */
    private long                expirationDate;

    /**
     * Runs on its own thread: it passes itself as the purchase listener, applies the kept purchase
     * to the license and reports the result.
     */
    private class BillingTask extends OnBillingPurchaseListener implements Runnable
    {
        private ValidationListener listener;

        BillingTask(String licenseSku, ValidationListener listener)
        {
            super();
            this.listener = listener;
        }

        public void run()
        {
            final BillingLicense license = BillingLicense.this;
            if (license != null)
            {
                try
                {
                    // Because this task is the purchase listener, applyTo below reads whatever
                    // purchases were recorded on it.
                    license.billing.queryPurchases(false, this);
                    super.applyTo(license);
                    notifyGooglePlayBilling(license, null, listener);
                }
                catch (Throwable ex)
                {
                    // Any failure from the query or from applyTo is reported with its exception,
                    // which sets expirationDate to -1.
                    notifyGooglePlayBilling(license, ex, listener);
                }
                finally
                {
                    // Cleared on success and on failure alike, so a later validate can start a
                    // fresh query.
                    license.task = null;
                }
            }
        }
    }

    /**
     * Starting purchasedDate at 0 means only a status-0 purchase dated after 0 and after every
     * earlier kept purchase replaces the current one.
     */
    private class OnBillingPurchaseListener implements GooglePlayBilling.OnItemPurchasedListener
    {
        private String skuPackageName   = null;

        private long purchasedDate      = 0L;

        public OnBillingPurchaseListener()
        {
            super();
        }

        public void onItemPurchased(String skuPackageName, int status, long purchasedDate, String token)
        {
            if (TAG != null)
            {
                Log.d(TAG, "OnBillingPurchaseListener.onItemPurchased(" + skuPackageName + "," + status + "," + purchasedDate + "," + token);
            }
            // Keep the most recent purchase with status 0
            if ((status == 0) && (purchasedDate > this.purchasedDate))
            {
                this.skuPackageName = skuPackageName;
                this.purchasedDate = purchasedDate;
            }
        }

        /**
         * With no kept purchase, licenseData becomes null, expirationDate becomes -3, and the
         * method returns false; otherwise licenseData becomes the SKU and the expiry is the
         * purchase instant moved 30 calendar years forward in the default time zone.
         */
        protected boolean applyTo(BillingLicense license)
        {
            boolean result = true;

            if (TAG != null)
            {
                Log.d(TAG, "OnBillingPurchaseListener.applyTo> " + this.skuPackageName + "," + this.purchasedDate);
            }
            if (this.skuPackageName == null)
            {
                license.licenseData = null;
                license.expirationDate = -3L;
                result = false;
            }
            else
            {
                license.licenseData = this.skuPackageName;

                final Calendar limit = Calendar.getInstance();
                limit.setTimeInMillis(this.purchasedDate);
                limit.add(Calendar.YEAR, 30);
                license.expirationDate = limit.getTimeInMillis();
            }
            return result;
        }
    }

    /**
     * Every log call in the class is guarded by a non-null check on this tag.
     */
    private static final String TAG = null;

    /**
     * Create a new instance.
     * 
     * @param context the context
     * @param base64RSAPublicKey the public key used by Google Play Billing
     */
    public BillingLicense(Context context, String base64RSAPublicKey) throws Exception
    {
        super();
        billing = new GooglePlayBilling(context, base64RSAPublicKey);

        licenseData = null;
        // LicenseInfo.validate calls validate only when the expiration date is -1, so a new
        // instance is ready to be validated.
        expirationDate = -1L;

        task = null;
    }

    /**
     * Returns false only when launching throws, because notifyGooglePlayBilling returns false
     * whenever it receives an exception.
     */
    public boolean startPurchaseFlow(String licenseSku, Activity activity, int requestCode, ValidationListener listener)
    {
        boolean result = true;
        try
        {
            if (TAG != null)
            {
                Log.i(TAG, "starting purchase flow for " + licenseSku);
            }
            if (!billing.launchPurchaseFlow(activity, licenseSku, false, requestCode))
            {
                // A flow that does not launch is not treated as an error: the status becomes -3,
                // the listener gets a localized message, and the result stays true.
                expirationDate = -3L;
                listener.onValidation(this, activity.getString(R.string.commons_billing_license_msg_just_purchase), null);
            }
        }
        catch (Throwable ex)
        {
            result = notifyGooglePlayBilling(this, ex, listener);
        }
        return result;
    }

    /**
     * getActivityResult yields the purchase data at index 0 and the signature at index 1. set
     * stores them and resets the expiration to -1 for the next validate. The listener hears only
     * about failures.
     */
    public boolean finishPurchaseFlow(int resultCode, Intent data, ValidationListener listener)
    {
        boolean result = true;
        try
        {
            String[] purcaseData = billing.getActivityResult(resultCode, data);
            set(purcaseData[0], purcaseData[1]);
        }
        catch (Throwable ex)
        {
            result = notifyGooglePlayBilling(this, ex, listener);
        }
        return result;
    }

    public int queryLicenseDetails(String[] licenseSkus, GooglePlayBilling.OnItemDetailListener listener) throws GooglePlayBillingException
    {
        return billing.queryDetails(licenseSkus, listener);
    }

    /**
     * With an exception, sets -1 and sends a localized message chosen by error code. Without one,
     * an expiration of zero or below becomes -2 with "No license acquired". Returns true only for
     * a positive expiration.
     */
    private static boolean notifyGooglePlayBilling(BillingLicense license, Throwable ex, ValidationListener listener)
    {
        boolean data = false;

        GooglePlayBillingException gpbe = null;
        final Context ctx = license.billing.getContext();
        if (ex instanceof GooglePlayBillingException)
        {
            gpbe = (GooglePlayBillingException) ex;
        }
        if (ex != null)
        {
            String detail = null;
            if (gpbe == null)
            {
                // Exceptions that do not come from the billing library get the generic
                // unknown-error text.
                detail = ctx.getString(R.string.commons_billing_license_msg_ERR_UNKNOWN_ERROR);
            }
            else
            {
                int resMsgId = 0;
                switch (gpbe.getErrorCode())
                {
                    case -109:
                        resMsgId = R.string.commons_billing_license_msg_ERR_SUBSCRIPTIONS_NOT_AVAILABLE;
                        break;
                    case -108:
                        resMsgId = R.string.commons_billing_license_msg_ERR_UNKNOWN_ERROR;
                        break;
                    case -107:
                        resMsgId = R.string.commons_billing_license_msg_ERR_USER_CANCELLED;
                        break;
                    case -106:
                        resMsgId = R.string.commons_billing_license_msg_ERR_SEND_INTENT_FAILED;
                        break;
                    case -105:
                        resMsgId = R.string.commons_billing_license_msg_ERR_VERIFICATION_FAILED;
                        break;
                    case -104:
                        resMsgId = R.string.commons_billing_license_msg_ERR_BAD_RESPONSE;
                        break;
                    case -103:
                        resMsgId = R.string.commons_billing_license_msg_ERR_REMOTE_EXCEPTION;
                        break;
                    case -102:
                        resMsgId = R.string.commons_billing_license_msg_ERR_SERVICE_ERROR;
                        break;
                    case -101:
                        resMsgId = R.string.commons_billing_license_msg_ERR_SERVICE_UNAVAILABLE;
                        break;
                    default:
                        // Codes outside -109..-101 fall back to the unsupported message.
                        resMsgId = R.string.commons_billing_license_msg_unsupported;
                }
                // The error code is passed as a format argument to whichever message was chosen.
                detail = ctx.getString(resMsgId, gpbe.getErrorCode());
            }
            if (TAG != null)
            {
                Log.e(TAG, "billing procedure failed: " + detail, ex);
            }
            license.expirationDate = -1L;
            listener.onValidation(license, detail, ex);
        }
        else if (license.getExpirationDate() <= 0L)
        {
            if (TAG != null)
            {
                Log.w(TAG, "billing license expired");
            }
            // This replaces the -3 left by applyTo, or the 0 left during validation, so listeners
            // see one value for "finished without a license".
            license.expirationDate = -2L;
            listener.onValidation(license, "No license acquired", null);
        }
        else
        {
            if (TAG != null)
            {
                Log.w(TAG, "billing license acquired");
            }
            listener.onValidation(license, "Found acquired license", null);
            data = true;
        }
        return data;
    }

    /*
     * (non-Javadoc)
     * @see com.milerio.license.ILicense#validate(com.milerio.license.ILicense.ValidationListener)
     */
    public boolean validate(final ValidationListener listener)
    {
        // Returns false only when a background query is already running; in that case this call
        // notifies nobody.
        boolean taskCreated = true;
        if (this.licenseData == null)
        {
            synchronized (billing)
            {
                if (TAG != null)
                {
                    Log.d(TAG, "validate> this.task=" + this.task);
                }
                if (task == null)
                {
                    // Marks the validation as running until the task writes its result.
                    expirationDate = 0L;
                    task = new BillingTask(licenseData, listener);
                    new Thread(task, "Google Play Billing").start();
                }
                else
                {
                    taskCreated = false;
                }
            }
        }
        else
        {
            try
            {
                if (TAG != null)
                {
                    Log.d(TAG, "validate> this.licenseData=" + this.licenseData);
                }
                OnBillingPurchaseListener checker = new OnBillingPurchaseListener();
                String signature = null;
                // Splits at the first '#', so "sig#data" gives signature "sig" and purchase data
                // "data"; without a '#', the whole string is the purchase data and the signature
                // stays null.
                int indexOfDelimiter = this.licenseData.indexOf('#');
                if (indexOfDelimiter >= 0)
                {
                    signature = this.licenseData.substring(0, indexOfDelimiter);
                }
                String purchaseData = (indexOfDelimiter < 0) ? this.licenseData : this.licenseData.substring(indexOfDelimiter + 1);
                // The checker records what notifyPurchase reports, and applyTo then rewrites
                // licenseData and expirationDate from that record.
                billing.notifyPurchase(purchaseData, signature, checker);
                checker.applyTo(this);
                notifyGooglePlayBilling(this, null, listener);
            }
            catch (Throwable ex)
            {
                notifyGooglePlayBilling(this, ex, listener);
            }
        }
        return taskCreated;
    }

    /**
     * Set the content from purchase data and its signature.
     * 
     * @param purchaseData the purchase data
     * @param signature the purchase data signature
     */
    public void set(String purchaseData, String signature)
    {
        // The signature comes first, matching the split in validate.
        this.set(signature + "#" + purchaseData);
    }

    /**
     * Set the content.
     * 
     * @param sku new license content
     */
    public void set(String sku)
    {
        this.licenseData = sku;
        // Any new content is marked not yet validated, so the next validate pass checks it.
        expirationDate = -1L;
    }

    /**
     * {@inheritDoc}
     */
    public String get()
    {
        return licenseData;
    }

    /**
     * {@inheritDoc}
     */
    public int getType()
    {
        // LicenseInfo.isDemo and onLicenseChanged compare against this value.
        return 66;
    }

    /**
     * {@inheritDoc}
     */
    public long getExpirationDate()
    {
        return expirationDate;
    }

    public boolean isDisposed()
    {
        return (billing == null);
    }

    /**
     * Dispose the license.
     */
    public void dispose()
    {
        // Once billing is null, further calls do nothing and isDisposed returns true.
        if (billing != null)
        {
            billing.dispose();
            billing = null;
        }
    }
}
