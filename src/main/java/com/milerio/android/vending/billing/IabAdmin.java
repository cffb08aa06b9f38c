/*
 * Runs the billing work for one activity: it queries SKU details through the helper held by the
 * environment, keeps them in a map of SKU to IabSkuItem, starts product and subscription purchase
 * flows, and reports each outcome as a context broadcast. The helper calls back into the inner
 * Listener, which passes each result to a protected hook, onQueryInventoryFinished or
 * onPurchaseFinished. Purchased flags are not read from the query result: they are derived from
 * the environment's shared IabState, which holds the owned-item list. All reads and writes of the
 * SKU map go through synchronized methods that copy it or replace its contents.
 */
package com.milerio.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.milerio.android.commons.R;
import com.milerio.android.util.IntentUtil;
import com.milerio.android.vending.billing.util.IabHelper;
import com.milerio.android.vending.billing.util.IabResult;
import com.milerio.android.vending.billing.util.Inventory;
import com.milerio.android.vending.billing.util.Purchase;
import com.milerio.commons.logger.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class IabAdmin
{
    /**
     * Shares the environment's static logger, so both classes log under the same tag.
     */
    protected static ILogger logger = IabEnvironment.logger;
    
    private Context m_ctx;
    private Activity m_act;
    private IabEnvironment m_env;
    /**
     * Taken once from the environment in the constructor and never reassigned. An admin created
     * before startup holds null. One created before a shutdown keeps the helper that shutdown
     * released.
     */
    private IabHelper m_iabHelper;
    /**
     * Keyed by SKU. Its contents are replaced as a whole through setSkuDetails, and readers get
     * copies.
     */
    private Map<String, IabSkuItem> m_mapSkuDetails;
    /**
     * One listener instance is passed to every async helper call made here.
     */
    private Listener m_listener;
    
    protected IabAdmin(IabEnvironment env, Activity act)
    {
        m_env = env;
        m_ctx = env.getContext();
        m_iabHelper = env.getHelper();
        m_act = act;
        m_listener = new Listener();
        m_mapSkuDetails = new HashMap<String, IabSkuItem>();
    }
    
    /*----------------------------------------------------------------------------------------------
     * P R I V A T E   M E M B E R S 
     *----------------------------------------------------------------------------------------------*/
    private class Listener 
        implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv)
        {
            // Forwards to the outer class so that subclasses override a protected hook instead of
            // implementing the helper interfaces.
            IabAdmin.this.onQueryInventoryFinished(result, inv);
        }
        
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info)
        {
            IabAdmin.this.onPurchaseFinished(result, info);
        }
    }

    
    /*----------------------------------------------------------------------------------------------
     * P U B L I C   M E M B E R S 
     *----------------------------------------------------------------------------------------------*/
    public abstract int getPurchaseRequestCode();

    /**
     * Runs a network query when a full update is requested or nothing is cached yet. Otherwise it
     * recomputes purchased flags from the current IabState and broadcasts at once. Example: with
     * bFullUpdate false and three cached SKUs, no query is made and INVENTORY_CHANGED is sent
     * before the method returns. With an empty map, a query starts even though bFullUpdate is
     * false, and its result arrives later.
     */
    public void loadInventory(boolean bFullUpdate) throws TIabException
    {
        if ((bFullUpdate == true) || (m_mapSkuDetails.isEmpty() == true))
            startQueryInventory();
        else
        {
            updatePurchaseState();
            sendInventoryChanged();
        }
    }

    public void purchaseSubscription(String sSku) throws TIabException
    {
        // The state is null before the environment's startup and after its shutdown, so this call
        // needs a started environment.
        IabState iabState = getEnvironment().getState();
        // Every SKU currently owned is handed to the flow as an old SKU. The Set is copied into
        // the List the helper takes.
        List<String> lstSkusOld = new ArrayList<String>(iabState.getPurchasedSkuListCopy());
        launchPurchase_Subscription(sSku, lstSkusOld);
    }

    /**
     * Must receive the activity's results for the helper to finish a purchase flow. It returns
     * false without a helper, otherwise whatever the helper reports about handling the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        logger.debug("-- handleActivityResult.");
        if (m_iabHelper == null) 
        {
            return false;
        }

        // Pass on the activity result to the helper for handling
        return m_iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static so that IabEnvironment applies the same check when it rebuilds the owned list, as
     * onPurchaseFinished does for new purchases.
     */
    public static boolean verifyDeveloperPayload(Purchase p)
    {
        logger.debug("-- verifyDeveloperPayload.");
        p.getDeveloperPayload();

        /*
        * Implement and return your own verification of the developer payload.
        * This is specific to your application.
        */
        return true;
    }

    /*----------------------------------------------------------------------------------------------
     * P R O T E C T E D   M E M B E R S 
     *----------------------------------------------------------------------------------------------*/
    protected String generatePayload()
    {
        logger.debug("-- generatePayload.");
        String s = "";
        return s;
    }

    /**
     * The copy is shallow: setPurchased changes the same IabSkuItem objects the stored map holds,
     * and the copy is then swapped back in under the lock.
     */
    protected void updatePurchaseState()
    {
        Map<String, IabSkuItem> mapSkuDetails = getSkuDetailsCopy();
        updatePurchaseState(mapSkuDetails);
        setSkuDetails(mapSkuDetails);
    }

    /**
     * Each SKU's flag is set by membership in the owned set. Example: owned {a} and map {a, b}
     * give a purchased and b not. Owned SKUs that are missing from the map are ignored.
     */
    protected void updatePurchaseState(Map<String, IabSkuItem> mapSkuDetails)
    {
        IabState state = getEnvironment().getState();
        
        Set<String> setPurchased = state.getPurchasedSkuListCopy();

        Set<String> setKeys = mapSkuDetails.keySet();
        for (String sSku : setKeys) 
        {
            IabSkuItem o = mapSkuDetails.get(sSku);
            o.setPurchased(setPurchased.contains(sSku));
        }
    }
 
    protected void startQueryInventory(List<String> lstItemSku, List<String> lstSubsSku)
            throws TIabException
    {
        try 
        {
            logger.debug("-- startQueryInventory.");

            // Querying before setup completes is rejected with a readable message instead of being
            // left to the helper.
            if (m_iabHelper.isSetupDone() != true)
                throw new TIabException(m_ctx.getString(R.string.commons_billing_iab_error_setup_not_done));

            // The first argument asks for SKU details as well as purchases. The result comes back
            // on onQueryInventoryFinished.
            m_iabHelper.queryInventoryAsync(true, lstItemSku, lstSubsSku, m_listener);
        }
        catch (IabHelper.IabAsyncInProgressException
             | IllegalStateException e)
        {
            logger.error("Error querying inventory. %s", e.getMessage());
            throw new TIabException(m_ctx.getString(R.string.commons_billing_iab_error_start_query_inventory), e);
        }
    }

    protected void startQueryInventory() throws TIabException
    {
        startQueryInventory(m_env.getItemSkuList(), m_env.getSubscriptionSkuList());
    }

    protected void launchPurchase_Product(String sSku) throws TIabException
    {
        // Uses the request code supplied by the subclass. The same code must reach
        // handleActivityResult.
        launchPurchase_Product(sSku, getPurchaseRequestCode());
    }

    protected void launchPurchase_Product(String sSku, int nReqCode) throws TIabException
    {
        try {
            m_iabHelper.launchPurchaseFlow(m_act, sSku,
                                           nReqCode,
                                           m_listener,
                                           generatePayload());
        } catch (IabHelper.IabAsyncInProgressException
               | IllegalStateException e)
        {
            logger.error("Failed to launching a purchase: %s", e.getMessage());
            throw new TIabException(m_ctx.getString(R.string.commons_billing_iab_error_start_purchase), e);
        }
    }

    protected void launchPurchase_Subscription(String sSku, List<String> lstSkusOld)
            throws TIabException
    {
        launchPurchase_Subscription(sSku, lstSkusOld, getPurchaseRequestCode());
    }

    protected void launchPurchase_Subscription(String sSku, List<String> lstSkusOld,
                                               int nReqCode)
         throws TIabException
    {
        // This is false whenever the environment has no helper, so this check also rejects an
        // environment that is not started.
        if (getEnvironment().areSubscriptionsSupported() != true) {
            throw new TIabException(m_ctx.getString(R.string.commons_billing_iab_error_no_subscription));
        }
        
        try 
        {
            // The "subs" type with a list of old SKUs starts a subscription flow that names the
            // subscriptions being replaced.
            m_iabHelper.launchPurchaseFlow(m_act, 
                                           sSku, "subs", lstSkusOld,
                                           nReqCode,
                                           m_listener,
                                           generatePayload());
        }
        catch (IabHelper.IabAsyncInProgressException
             | IllegalStateException e)
        {
            logger.error("Error launching a purchase: %s", e.getMessage());
            throw new TIabException(m_ctx.getString(R.string.commons_billing_iab_error_start_purchase), e);
        }
    }

    /**
     * Builds a new map from the configured SKU lists, not from the inventory's keys, so SKUs the
     * store returned no details for are left out. Order numbers run over items first and then
     * subscriptions, counting only the SKUs present. Example: items [a, b], subscriptions [s], no
     * details for b gives a=0 and s=1. A SKU listed in both lists ends up with its subscription
     * entry and number.
     */
    protected void updateState_InventoryLoaded(Inventory inv)
    {
        Map<String, IabSkuItem> mapSkuDetails = new HashMap<String, IabSkuItem>();

        int nOrderId = 0;
        
        for (String sSku : getEnvironment().getItemSkuList())
        {
            if (inv.hasDetails(sSku))
            {
                IabSkuItem skuItem = new IabSkuItem(inv.getSkuDetails(sSku), nOrderId++);
                mapSkuDetails.put(sSku, skuItem);
            }
        }
        for (String sSku : getEnvironment().getSubscriptionSkuList())
        {
            if (inv.hasDetails(sSku))
            {
                IabSkuItem skuItem = new IabSkuItem(inv.getSkuDetails(sSku), nOrderId++);
                mapSkuDetails.put(sSku, skuItem);
            }
        }
 
        updatePurchaseState(mapSkuDetails);
        setSkuDetails(mapSkuDetails);
    }

    /**
     * Empty hook that subclasses can override. It runs before PURCHASE_FINISHED is broadcast.
     */
    protected void updateState_PurchaseFinished(IabResult result, Purchase info)
    {}
    
    protected void sendInventoryChanged()
    {
        // The broadcast carries no data; receivers read the SKUs again through
        // getSkuDetailsListCopy.
        Intent intent = new Intent(IntentUtil.enumToParameter(TIabBroadcastReceiver.ACTION.INVENTORY_CHANGED));
        m_ctx.sendBroadcast(intent);
    }

    protected void sendPurchaseFinished()
    {
        Intent intent = new Intent(IntentUtil.enumToParameter(TIabBroadcastReceiver.ACTION.PURCHASE_FINISHED));
        m_ctx.sendBroadcast(intent);
    }

    protected void sendError(String sMsg)
    {
        Intent intent = new Intent(IntentUtil.enumToParameter(TIabBroadcastReceiver.ACTION.ERROR));
        intent.putExtra(TIabBroadcastReceiver.EXTRA_ERROR_MSG, sMsg);
        m_ctx.sendBroadcast(intent);
    }

    protected void onQueryInventoryFinished(IabResult result, Inventory inv)
    {
        logger.debug("-- Query Inventory finished!");
        
        // Results are dropped when the admin has no helper.
        if (getHelper() != null) {

            if (result.isFailure()) 
            {
                String sFormat = m_ctx.getString(R.string.commons_billing_iab_error_query_inventory);
                // The store's message is put into the localized format using the default locale.
                sendError(String.format(Locale.getDefault(), sFormat, result.getMessage()));
            }
            else
            {
                updateState_InventoryLoaded(inv);
                sendInventoryChanged();
            }
        }
   }

   protected void onPurchaseFinished(IabResult result, Purchase info)
   {
        logger.debug("-- Purchase finished!");

        // Failure, a rejected payload and success each produce exactly one broadcast, ERROR or
        // PURCHASE_FINISHED.
        if (getHelper() != null) 
        {
            if (result.isFailure())
            {
                String sFormat = m_ctx.getString(R.string.commons_billing_iab_error_purchase);
                sendError(String.format(Locale.getDefault(), sFormat, result.getMessage()));
            }
            else if (verifyDeveloperPayload(info) != true)
            {
                sendError(m_ctx.getString(R.string.commons_billing_iab_error_purchase_authenticity));
            }
            else
            {
                updateState_PurchaseFinished(result, info);
                sendPurchaseFinished();
            }
        }
    }
    
    protected IabEnvironment getEnvironment()
    {
        return m_env;
    }

    protected Context getContext()
    {
        return m_ctx;
    }
    
    protected IabHelper getHelper()
    {
        return m_iabHelper;
    }

    protected synchronized Map<String, IabSkuItem> getSkuDetailsCopy()
    {
        // New map with the same IabSkuItem objects, so changes to those items show in the stored
        // map.
        Map<String, IabSkuItem> mapResult = new HashMap<String, IabSkuItem>();
        mapResult.putAll(m_mapSkuDetails);
        return mapResult;
    }

    /**
     * Unlike getSkuDetailsCopy, each item is copied. The list order follows HashMap iteration, not
     * the order numbers given at load time.
     */
    public synchronized List<IabSkuItem> getSkuDetailsListCopy()
    {
        List<IabSkuItem> listResult = new ArrayList<IabSkuItem>();
        
        Set<Map.Entry<String, IabSkuItem>> setEntry = m_mapSkuDetails.entrySet();
        for (Map.Entry<String, IabSkuItem> entry : setEntry)
        {
            listResult.add(entry.getValue().copy());
        }
        
        return listResult;
    }

    protected synchronized void setSkuDetails(Map<String, IabSkuItem> mapSkuDetails)
    {
        // Clear and putAll happen under the same lock as the readers, so no reader sees a
        // half-replaced map.
        m_mapSkuDetails.clear();
        m_mapSkuDetails.putAll(mapSkuDetails);
    }
}
