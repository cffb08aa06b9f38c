// Stand-in: part of the in-app billing helper library (a copy of a well-known helper that no
// served package provides), written from its callers. See IabHelper.
package com.milerio.android.vending.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items a store query found: item details by SKU and the owned purchases. The stand-in store
 * has no catalogue and no purchases, so an inventory stays empty.
 */
public class Inventory
{
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        return skuMap.get(sku);
    }

    public boolean hasDetails(String sku)
    {
        return skuMap.containsKey(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        return new ArrayList<Purchase>(purchaseMap.values());
    }
}
