// Stand-in: the in-app billing helper library (a copy of a well-known helper, in the project's
// package, that no served package provides), written from its callers IabEnvironment and IabAdmin.
// There is no store on this machine, so it answers unpaid: setup succeeds for in-app items only
// (no subscriptions), every inventory is empty (no item details, no owned purchase, android.test.*
// included), a purchase flow ends with "item unavailable", and a consume ends with "item not
// owned". Results are delivered on the main thread, as the library does.
package com.milerio.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Runs in-app billing requests against the store.
 */
public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Thrown when an asynchronous operation is started while another one runs. */
    public static class IabAsyncInProgressException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public IabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    private String asyncOperation;
    private boolean debugLog;
    private String debugTag = "IabHelper";

    /**
     * Both arguments are ignored here, while the library keeps the context to bind its billing
     * service and the key to verify purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey)
    {
    }

    public void enableDebugLogging(boolean enable, String tag)
    {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        checkNotDisposed();
        if (setupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        setupDone = true;
        logDebug("Setup: in-app billing available, subscriptions not available.");
        post(new Runnable()
        {
            public void run()
            {
                if (listener != null)
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean isSetupDone()
    {
        return setupDone;
    }

    public boolean subscriptionsSupported()
    {
        return false;
    }

    public void disposeWhenFinished()
    {
        // Disposes at once, even while an operation is pending, whereas the library waits for that
        // operation to end; here the queued inventory or consume callback is then dropped by its
        // disposed check.
        disposed = true;
        setupDone = false;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * The details flag and both SKU lists are ignored, whereas the library would ask the store for
     * those items' details.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        post(new Runnable()
        {
            public void run()
            {
                flagEndAsync();
                if (!disposed && listener != null)
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                            new Inventory());
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
    {
        checkSetupDone("consume");
        flagStartAsync("consume");
        post(new Runnable()
        {
            public void run()
            {
                flagEndAsync();
                if (!disposed && listener != null)
                    listener.onConsumeFinished(purchase,
                            new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku()));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException
    {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    /**
     * No store activity is started: the listener gets its result before this method returns, so
     * requestCode and extraData go unused, and flagEndAsync runs first so the listener may start
     * another operation.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
    {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        final IabResult result = ITEM_TYPE_SUBS.equals(itemType)
                ? new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.")
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item");
        flagEndAsync();
        logDebug("Purchase of " + sku + " failed: " + result);
        if (listener != null)
            listener.onIabPurchaseFinished(result, null);
    }

    /** No store purchase activity is ever started, so no result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    private void post(Runnable r)
    {
        handler.post(r);
    }

    private void checkNotDisposed()
    {
        if (disposed)
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation)
    {
        checkNotDisposed();
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
    {
        if (asyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation ("
                    + asyncOperation + ") is in progress.");
        asyncOperation = operation;
    }

    private synchronized void flagEndAsync()
    {
        asyncOperation = null;
    }

    private void logDebug(String msg)
    {
        if (debugLog)
            Log.d(debugTag, msg);
    }
}
