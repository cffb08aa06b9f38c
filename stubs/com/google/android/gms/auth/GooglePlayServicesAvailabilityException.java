/*
 * Stand-in for Google Play services sign-in (not available here): only the members the
 * framework's AuthUtil calls. See README "Stand-ins".
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** Play services are missing or out of date; the status code tells why. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private static final long serialVersionUID = 1L;

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
