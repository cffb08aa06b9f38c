// Stand-in: part of the in-app billing helper library (a copy of a well-known helper that no
// served package provides), written from its callers. See IabHelper.
package com.milerio.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's description of an item ("inapp") or subscription ("subs"), read from JSON.
 */
public class SkuDetails
{
    private final String itemType;
    private final String sku;
    private final String title;
    private final String description;
    private final String price;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
    {
        JSONObject o = new JSONObject(jsonSkuDetails);
        this.itemType = itemType;
        this.sku = o.getString("productId");
        this.title = o.optString("title");
        this.description = o.optString("description");
        this.price = o.optString("price");
    }

    public String getSku()
    {
        return sku;
    }

    public String getType()
    {
        return itemType;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getPrice()
    {
        return price;
    }
}
