/*
 * Stand-in for Google Play services sign-in (not available here): only the members the
 * framework's AuthUtil calls. See README "Stand-ins".
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** The user can fix the error in the activity of getIntent(). */
public class UserRecoverableAuthException extends GoogleAuthException {
    private static final long serialVersionUID = 1L;

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
