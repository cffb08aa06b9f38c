// Stand-in: part of the in-app billing helper library (a copy of a well-known helper that no
// served package provides), written from its callers. See IabHelper.
package com.milerio.android.vending.billing.util;

/**
 * The result of an in-app billing operation: a response code (0 = success) and a message.
 */
public class IabResult
{
    private final int response;
    private final String message;

    public IabResult(int response, String message)
    {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isSuccess()
    {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + message;
    }
}
