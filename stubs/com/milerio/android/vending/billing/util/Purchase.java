// Stand-in: part of the in-app billing helper library (a copy of a well-known helper that no
// served package provides), written from its callers. See IabHelper.
package com.milerio.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the store's purchase data (JSON).
 */
public class Purchase
{
    private final String itemType;
    private final String sku;
    private final String developerPayload;
    private final String originalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException
    {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.sku = o.getString("productId");
        this.developerPayload = o.optString("developerPayload");
    }

    public String getSku()
    {
        return sku;
    }

    public String getDeveloperPayload()
    {
        return developerPayload;
    }

    @Override
    public String toString()
    {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
