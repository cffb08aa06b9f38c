/*
 * Turns license validation callbacks into Android messages and delivers them to a registered
 * listener on the handler's thread. onValidation classifies the license's expiration date into a
 * RESULT_ code and sends it with the license type in arg1 and the detail in obj. It may then
 * dispose the license at once. handleMessage later unpacks the message and calls
 * onLicenseValidated; with no listener set at delivery, the message is only logged.
 */
package com.milerio.android.license;

import android.os.Handler;
import android.os.Message;

import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.ILicense;

public class LicenseValidationHandler extends Handler implements ILicense.ValidationListener
{
    public interface OnLicenseValidatedListener
    {
        /**
         * nLicType is the license's getType value; nType is one of the RESULT_ codes.
         */
        void onLicenseValidated(int nLicType, int nType, String sDetail, Throwable ex);
    }

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_RESET = 3;

    private static ILogger logger = LoggerFactory.getLogger("LicenseValidationHandler");

    private OnLicenseValidatedListener onLicenseValidatedListener;
    /**
     * When true, each license passed to onValidation is disposed right after its message is
     * queued, before handleMessage runs.
     */
    private boolean isLicenseToDispose;

    public LicenseValidationHandler()
    {
        // Disposes licenses by default.
        this(true);
    }

    /**
     * Create a new handler.
     * 
     * @param isLicenseToDispose if <code>true</code>, make the license be disposed
     */
    public LicenseValidationHandler(boolean isLicenseToDispose)
    {
        super();
        this.isLicenseToDispose = isLicenseToDispose;
    }

    public void setOnLicenseValidatedListener(OnLicenseValidatedListener listener)
    {
        onLicenseValidatedListener = listener;
    }

    @Override
    public void handleMessage(Message msg)
    {
        final OnLicenseValidatedListener listener = onLicenseValidatedListener;
        final int licenseType = msg.arg1;
        if (onLicenseValidatedListener == null)
        {
            logger.debug("No license validation listener");
        }
        else
        {
            Throwable ex = null;
            String detail = null;
            switch (msg.what)
            {
                case RESULT_SUCCESS:
                    listener.onLicenseValidated(licenseType, msg.what, (String) msg.obj, null);
                    break;
                case RESULT_FAILED:
                    // A failure message may carry a Throwable, a string or nothing, so the detail
                    // comes from the exception message, from toString, or is "No detail".
                    if (msg.obj == null)
                        detail = "No detail";
                    else if (msg.obj instanceof Throwable)
                    {
                        ex = (Throwable) msg.obj;
                        detail = ex.getMessage();
                    }
                    else
                        detail = msg.obj.toString();
                    listener.onLicenseValidated(licenseType, msg.what, detail, ex);
                    break;
                case RESULT_ERROR:
                case RESULT_RESET:
                    listener.onLicenseValidated(licenseType, msg.what, (String) msg.obj, null);
                    break;
                // Unknown codes are dropped silently.
                default:
                    break;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.milerio.license.ILicense.ValidationListener#onValidation(com.milerio.license.ILicense,
     * java.lang.String, java.lang.Throwable)
     */
    @Override
    public void onValidation(ILicense<?> license, String detail, Throwable ex)
    {
        Message msg;
        // Maps a positive value to SUCCESS, -2 to ERROR, and -1 to RESET or ERROR depending on
        // whether AndroidLicense recognises the detail. Anything else, such as 0 or -3, maps to
        // FAILED.
        long expirationDate = license.getExpirationDate();
        if (expirationDate > 0L)
        {
            msg = obtainMessage(RESULT_SUCCESS);
            msg.arg1 = license.getType();
            msg.obj = detail;
        }
        else if (expirationDate == -2L)
        {
            msg = obtainMessage(RESULT_ERROR);
            msg.arg1 = license.getType();
            msg.obj = detail;
        }
        else if (expirationDate == -1L)
        {
            msg = obtainMessage(AndroidLicense.isLicenseResetMessage(detail) ? RESULT_RESET : RESULT_ERROR);
            msg.arg1 = license.getType();
            msg.obj = detail;
        }
        else
        {
            msg = obtainMessage(RESULT_FAILED);
            msg.arg1 = license.getType();
            msg.obj = detail;
        }
        // The message is handled later on the handler's looper thread, so callbacks from a
        // background thread such as BillingTask's reach the listener there.
        msg.sendToTarget();

        if (ex != null)
        {
            logger.error("License validation exception: %s", ex, detail);
        }

        if (isLicenseToDispose)
        {
            logger.debug("disposing license %s", license.toString());
            // The message already holds the type and the detail, so the listener still gets them
            // after this dispose.
            license.dispose();
        }
    }
}
