// Stand-in: the market licence check, which no served package provides. There is no market on
// this machine to ask, so every check answers "not licensed".
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks the market whether this application is licensed to its user.
 */
public class LicenseChecker
{
    /** Reason of a refusal: the market holds no licence for this user. */
    public static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, String encodedPublicKey)
    {
    }

    /** Checks the licence and answers the callback: always dontAllow(NOT_LICENSED). */
    public synchronized void checkAccess(LicenseCheckerCallback callback)
    {
        callback.dontAllow(NOT_LICENSED);
    }

    public synchronized void onDestroy()
    {
    }
}
