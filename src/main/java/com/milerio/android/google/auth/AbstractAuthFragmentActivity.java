package com.milerio.android.google.auth;

import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.os.AsyncTask;

import com.milerio.android.TApplication;

/**
 * Fragment activity that chooses a Google account and fetches an auth token through {@link AuthUtil}.
 * Subclasses give the account and the scope and get the result in onAuthSuccess / onAuthError.
 */
public abstract class AbstractAuthFragmentActivity extends FragmentActivity implements IAuthUtil {

    private AsyncTask<?, ?, ?> authTask;

    protected void chooseAccount() {
        AuthUtil.chooseAccount(this);
    }

    protected void runAuthTask() {
        authTask = AuthUtil.runAuthTask(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AuthUtil acts only on its own request codes.
        AuthUtil.handleActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (authTask != null) {
            authTask.cancel(true);
            authTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAuthSuccess(String token) {
        authTask = null;
    }

    @Override
    public void onAuthError(String message) {
        authTask = null;
        TApplication.warn("Authorization failed: " + message);
    }
}
