/*
 * Stand-in for Google Play services sign-in (not available here): only the members the
 * framework's AuthUtil calls. See README "Stand-ins".
 */
package com.google.android.gms.auth;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Answers a token for an account of this device without any network: a random token per
 * account and scope, kept for the life of the process. An account the device does not hold
 * is refused.
 */
public final class GoogleAuthUtil {

    private static final Map<String, String> TOKENS = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        boolean known = false;
        for (Account a : AccountManager.get(context).getAccountsByType(account.type)) {
            known |= a.name.equals(account.name);
        }
        if (!known) {
            throw new GoogleAuthException("Unknown account: " + account.name);
        }
        synchronized (TOKENS) {
            String key = account.name + "\n" + scope;
            String token = TOKENS.get(key);
            if (token == null) {
                token = UUID.randomUUID().toString();
                TOKENS.put(key, token);
            }
            return token;
        }
    }
}
