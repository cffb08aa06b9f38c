// Stand-in: the Play billing wrapper, which no served package provides. There is no store on this
// machine, so it answers unpaid: no purchase is owned (android.test.* included), a purchase flow
// cannot start (service unavailable), a cancelled flow ends cancelled, and purchase data whose
// SHA1withRSA signature does not verify against the public key is rejected. Only a test's own
// call to addOwnedPurchase makes queryPurchases report a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Queries, buys and checks Play purchases.
 */
public class GooglePlayBilling
{
    /** Result extras of the store's purchase activity. */
    public static final String RESPONSE_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnItemPurchasedListener
    {
        void onItemPurchased(String sku, int status, long purchaseTime, String token);
    }

    public interface OnItemDetailListener
    {
        void onItemDetail(String itemId, String name, String description, String price);
    }

    /** Purchases the store holds for this user: none, unless a test adds one. */
    private static final List<String[]> OWNED = new ArrayList<String[]>();

    private final Context context;
    private boolean disposed;
    private final String base64PublicKey;

    public GooglePlayBilling(Context context, String base64PublicKey)
    {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    /** For tests only: makes the store report an owned in-app purchase of sku. */
    public static synchronized void addOwnedPurchase(String sku, long purchaseTime)
    {
        OWNED.add(new String[] { sku, Long.toString(purchaseTime) });
    }

    /** For tests only: forgets the purchases added by addOwnedPurchase. */
    public static synchronized void clearOwnedPurchases()
    {
        OWNED.clear();
    }

    public Context getContext()
    {
        return context;
    }

    /** Reports every owned purchase (status 0); subscriptions are never owned. */
    public void queryPurchases(boolean subscriptions, OnItemPurchasedListener listener) throws GooglePlayBillingException
    {
        checkService();
        List<String[]> owned;
        synchronized (GooglePlayBilling.class)
        {
            owned = subscriptions ? new ArrayList<String[]>() : new ArrayList<String[]>(OWNED);
        }
        for (String[] purchase : owned)
        {
            listener.onItemPurchased(purchase[0], 0, Long.parseLong(purchase[1]), "test:" + purchase[0]);
        }
    }

    /** The store's catalogue is not here: no item detail is reported. Returns the number reported. */
    public int queryDetails(String[] skus, OnItemDetailListener listener) throws GooglePlayBillingException
    {
        checkService();
        return 0;
    }

    /** No store activity can be started here. */
    public boolean launchPurchaseFlow(Activity activity, String sku, boolean subscription, int requestCode) throws GooglePlayBillingException
    {
        checkService();
        throw new GooglePlayBillingException(GooglePlayBillingException.SERVICE_UNAVAILABLE, "Billing service unavailable");
    }

    /** Returns {purchaseData, signature} of a finished store activity. */
    public String[] getActivityResult(int resultCode, Intent data) throws GooglePlayBillingException
    {
        if (resultCode != Activity.RESULT_OK || data == null)
        {
            throw new GooglePlayBillingException(GooglePlayBillingException.USER_CANCELLED, "User cancelled");
        }
        String purchaseData = data.getStringExtra(RESPONSE_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_SIGNATURE);
        if (purchaseData == null || signature == null)
        {
            throw new GooglePlayBillingException(GooglePlayBillingException.BAD_RESPONSE, "Bad response");
        }
        return new String[] { purchaseData, signature };
    }

    /** Checks the signature of purchase data and reports the purchase it holds. */
    public void notifyPurchase(String purchaseData, String signature, OnItemPurchasedListener listener) throws GooglePlayBillingException
    {
        if (!verify(purchaseData, signature))
        {
            throw new GooglePlayBillingException(GooglePlayBillingException.VERIFICATION_FAILED, "Signature verification failed");
        }
        try
        {
            JSONObject o = new JSONObject(purchaseData);
            listener.onItemPurchased(o.getString("productId"), o.optInt("purchaseState", 0), o.optLong("purchaseTime"),
                    o.optString("purchaseToken"));
        }
        catch (Exception ex)
        {
            throw new GooglePlayBillingException(GooglePlayBillingException.BAD_RESPONSE, "Bad purchase data");
        }
    }

    private boolean verify(String purchaseData, String signature)
    {
        if (purchaseData == null || signature == null || signature.length() == 0 || base64PublicKey == null)
            return false;
        try
        {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes("UTF-8"));
            return sig.verify(Base64.getDecoder().decode(signature));
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private void checkService() throws GooglePlayBillingException
    {
        if (disposed)
            throw new GooglePlayBillingException(GooglePlayBillingException.SERVICE_UNAVAILABLE, "Billing disposed");
    }

    public void dispose()
    {
        disposed = true;
    }
}
