/*
 * Drives Google account selection and OAuth token retrieval for an Activity that implements
 * IAuthUtil. chooseAccount launches the account picker and runAuthTask starts a background token
 * fetch. The host activity must forward its onActivityResult calls to handleActivityResult, which
 * turns picker and recovery results into callbacks or a retried fetch. A failed fetch either
 * launches a recovery dialog or screen, whose result comes back through handleActivityResult, or
 * ends in onAuthError; a non-empty token ends in onAuthSuccess. Token results and fetch errors are
 * posted to the activity's UI thread.
 */
package com.milerio.android.google.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Patterns;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.milerio.android.auth.R;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Utility to manage Google Account selection
 *
 *
 */
public class AuthUtil {

    /**
     * Account type passed to AccountManager and AccountPicker and used for every Account built
     * here, so only Google accounts are listed or used.
     */
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google"; //$NON-NLS-1$

    // Requests
    private static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    /**
     * handleActivityResult treats both recovery codes the same way: RESULT_OK reruns the token
     * fetch and RESULT_CANCELED does nothing.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;

    /**
     * Check activity type
     *
     * @param activity Activity to test
     */
    private static void checkActivity(Activity activity) {
        // States the precondition behind every cast to IAuthUtil in this class; it is evaluated
        // only when Java assertions are enabled.
        assert (activity instanceof IAuthUtil);
    }

    /**
     * Get main Gmail account
     *
     * @param context Context of the caller
     * @return account mail or null if not found
     */
    public static String getPrimaryAccount(Context context) {
        // Keeps the first Google account whose name is a valid email address, in the order
        // AccountManager returns them; later matches are ignored because res is no longer null.
        // With no accounts, or none matching, null is returned.
        String res = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
        for (Account account : accounts) {
            if ((res == null) && (emailPattern.matcher(account.name).matches())) {
                res = account.name;
            }
        }
        return res;
    }

    /**
     * Run Account Picker
     *
     * @param activity Parent activity
     */
    public static void chooseAccount(Activity activity) {
        checkActivity(activity);
        // Preselected account
        String accountName = ((IAuthUtil) activity).AccountName();
        // The activity's current account is shown pre-selected in the picker.
        Account preSelectAccount = new Account(accountName, ACCOUNT_TYPE_GOOGLE);

        // Running account chooser
        Intent intent = AccountPicker.newChooseAccountIntent(preSelectAccount, null,
                new String[]{ACCOUNT_TYPE_GOOGLE}, true, null, null, null, null);
        // Passing true as the fourth picker argument makes it prompt even when only one account
        // exists. The result reaches the activity's onActivityResult with
        // REQUEST_CODE_PICK_ACCOUNT and must be passed on to handleActivityResult.
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    public static AsyncTask<?, ?, ?> runAuthTask(Activity activity) {
        checkActivity(activity);

        // FetchTokenTask is a non-static inner class, so it can only be created through an
        // AuthUtil instance; a fresh one is made per call. The returned task can be cancelled by
        // the caller, which suppresses its callbacks.
        AuthUtil authUtil = new AuthUtil();
        return authUtil.doRunAuthTask(activity);
    }

    private AsyncTask<?, ?, ?> doRunAuthTask(Activity activity) {
        FetchTokenTask fetchTokenTask = new FetchTokenTask(activity);
        return fetchTokenTask.execute();
    }

    /**
     * Routes results of the picker and recovery activities started here; other request codes are
     * ignored. Example: picking the same account as before gives compareTo 0 and no callback,
     * while picking a different one calls onAccountChanged with the new name.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            // Receiving a result from the AccountPicker
            if (resultCode == Activity.RESULT_OK) {
                // Compare with previous account name
                String accountName = ((IAuthUtil) activity).AccountName();
                String newAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                if (accountName.compareTo(newAccountName) != 0) {
                    // Notify that account has changed
                    ((IAuthUtil) activity).onAccountChanged(newAccountName);
                }

            }
        } else if ((requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR)
                || (requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR)) {
            // Receiving a result that follows a GoogleAuthException, try auth
            // again
            if (data == null && resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) {
                ((IAuthUtil) activity).onAuthError(activity.getString(R.string.auth_activity_dlg_error_message,
                        "Unknown error.")); //$NON-NLS-1$
            } else {
                // Reached when data is present or the code is RESULT_OK or RESULT_CANCELED.
                // Success reruns the fetch, cancelling stays silent, and any other code reports
                // the same generic error as the branch above.
                if (resultCode == Activity.RESULT_OK) {
                    AuthUtil.runAuthTask(activity);
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    ((IAuthUtil) activity).onAuthError(activity.getString(R.string.auth_activity_dlg_error_message,
                            "Unknown error.")); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Shows a progress dialog on the UI thread, calls GoogleAuthUtil.getToken off it, and
     * dismisses the dialog when finished or cancelled. Errors go to runOnAuthException from the
     * background thread; a token goes to runOnAuthSuccess.
     */
    private class FetchTokenTask extends AsyncTask<String, String, String> {

        private Activity mActivity;
        private ProgressDialog mProgressDialog;

        /**
         * Constructor
         *
         * @param activity
         */
        public FetchTokenTask(Activity activity) {
            super();
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created before doInBackground runs, so onPostExecute and onCancelled can both
            // dismiss it.
            mProgressDialog = ProgressDialog.show(mActivity, mActivity
                            .getString(R.string.auth_activity_dlg_progress_title),
                    mActivity.getString(R.string.auth_activity_dlg_progress_message));
        }

        @Override
        protected String doInBackground(String... params) {
            String authToken = null;

            if (!isCancelled()) {
                String accountName = ((IAuthUtil) mActivity).AccountName();
                String scope = ((IAuthUtil) mActivity).AuthScope();

                Account account = new Account(accountName, ACCOUNT_TYPE_GOOGLE);
                Context context = mActivity.getApplicationContext();
                try {
                    // getToken blocks on network I/O, which is why it runs in doInBackground; it
                    // either returns the token or throws.
                    authToken = GoogleAuthUtil.getToken(context, account, scope);
                } catch (UserRecoverableAuthException e) {
                    // The isCancelled checks skip recovery UI and error callbacks for a task the
                    // caller has already cancelled.
                    if (!isCancelled()) {
                        runOnAuthException(mActivity, e);
                    }
                } catch (GoogleAuthException e) {
                    if (!isCancelled()) {
                        runOnAuthException(mActivity, e);
                    }
                } catch (IOException e) {
                    if (!isCancelled()) {
                        runOnAuthException(mActivity, e);
                    }
                }
            }
            // Null when the task was cancelled before starting or when getToken threw.
            return authToken;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressDialog.dismiss();

            // A null or empty token gives no callback here; failures were already reported from
            // doInBackground.
            if ((result != null) && (!result.isEmpty()) && !isCancelled()) {
                runOnAuthSuccess(mActivity, result);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // When a task is cancelled AsyncTask calls onCancelled instead of onPostExecute, so
            // the dialog has to be dismissed here as well.
            mProgressDialog.dismiss();
        }
    }

    /**
     * Called from the background thread, so all UI work is posted with runOnUiThread.
     */
    private static void runOnAuthException(final Activity activity, final Exception ex) {
        // Force the completion to be in the caller//tablet context
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The Play services availability exception is tested first because it is a
                // subclass of UserRecoverableAuthException and would otherwise take the intent
                // branch.
                if (ex instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not
                    // present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException) ex).getConnectionStatusCode();
                    // The dialog's result returns with
                    // REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR, so handleActivityResult
                    // reruns the fetch on RESULT_OK.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity,
                            REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                    dialog.show();
                } else if (ex instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not
                    // yet
                    // granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException) ex).getIntent();
                    // Once the user grants access, RESULT_OK reaches handleActivityResult and the
                    // token fetch is retried.
                    activity.startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                } else {
                    ((IAuthUtil) activity).onAuthError(activity.getString(R.string.auth_activity_dlg_error_message,
                            ex.getMessage()));
                }
            }
        });

    }

    /**
     * Posts the token to the activity's UI thread, matching how errors are delivered.
     */
    private static void runOnAuthSuccess(final Activity activity, final String authToken) {
        // Force the completion to be in the caller//tablet context
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((IAuthUtil) activity).onAuthSuccess(authToken);
            }
        });
    }

}
