// Stand-in: the error of the Play billing wrapper (GooglePlayBilling), which no served package
// provides. Written from its callers (BillingLicense).
package com.android.vending.billing;

/**
 * A failed billing call and its error code (-101 service unavailable ... -109 subscriptions not
 * available).
 */
public class GooglePlayBillingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public static final int SERVICE_UNAVAILABLE = -101;
    public static final int BAD_RESPONSE = -104;
    public static final int VERIFICATION_FAILED = -105;
    public static final int USER_CANCELLED = -107;

    private final int errorCode;

    public GooglePlayBillingException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
