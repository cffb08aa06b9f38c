// Stand-in: part of the market licence check (see LicenseChecker), which no served package
// provides.
package com.google.android.vending.licensing;

/**
 * Receives the answer of a licence check.
 */
public interface LicenseCheckerCallback
{
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
