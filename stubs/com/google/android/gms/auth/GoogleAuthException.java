/*
 * Stand-in for Google Play services sign-in (not available here): only the members the
 * framework's AuthUtil calls. See README "Stand-ins".
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public GoogleAuthException(String message) {
        super(message);
    }
}
