package com.milerio.android.google.auth;

/**
 * Interface definition to use the AuthUtil utility
 *
 *
 */
public interface IAuthUtil {

    /**
     * Account name
     *
     * @return Name of the account to use
     */
    String AccountName();

    /**
     * Auth scope
     *
     * @return Auth scope to use
     */
    String AuthScope();

    /**
     * Activity is notified that account selected has changed
     *
     * @param newAccountName New account name
     */
    void onAccountChanged(String newAccountName);

    /**
     * Activity is notified that authorization succeeded
     *
     * @param token token associated to this auth request
     */
    void onAuthSuccess(String token);

    /**
     * Activity is notified that authorization was declined
     *
     * @param message Error message associated to this error
     */
    void onAuthError(String message);
}
