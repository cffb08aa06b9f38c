/*
 * Holds the process-wide billing state as a singleton: create stores the one instance and fetches
 * its IabLicense from the application's LicenseInfo. startup builds the helper, starts its async
 * setup and creates the IabState. On successful setup a purchases-updated receiver is registered
 * and the owned items are queried. Each owned-items result, including those after purchase
 * broadcasts, rebuilds the IabState purchase list, refreshes the license and broadcasts
 * OWNED_ITEMS_LOADED. One inner Listener routes every helper and receiver callback to protected
 * hooks. shutdown unregisters the receiver and drops the helper and state; callbacks that arrive
 * afterwards are ignored.
 */
package com.milerio.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.util.IntentUtil;
import com.milerio.android.vending.billing.util.IabBroadcastReceiver;
import com.milerio.android.vending.billing.util.IabHelper;
import com.milerio.android.vending.billing.util.IabResult;
import com.milerio.android.vending.billing.util.Inventory;
import com.milerio.android.vending.billing.util.Purchase;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;

import java.util.List;
import java.util.Locale;

public abstract class IabEnvironment
{
    /**
     * Used both as the logger name and as the helper's debug log tag.
     */
    private static String TAG = "TEC-IT IabEnvironment";
    
    /**
     * Set only by create and never cleared here, so a second create throws even after shutdown.
     */
    protected static IabEnvironment _This = null;
    protected static ILogger logger = LoggerFactory.getLogger(TAG);
    
    private Context m_ctx;
    private IabHelper m_iabHelper;
    private IabBroadcastReceiver m_receiver;
    private Listener m_listener;
    private IabState m_iabState;
    private IabLicense m_license;

    protected IabEnvironment(Context ctx)
    {
        // The application context outlives activities. initIabLicense also casts it to
        // TApplication.
        m_ctx = ctx.getApplicationContext();
        m_iabHelper = null;
        m_listener = new Listener();
        m_receiver = null;
        m_iabState = null;
        m_license = null;
    }
    
    protected static IabEnvironment create(IabEnvironment env)
    {
        // Guards the single instance. The license lookup runs only for the first environment.
        if (_This != null)
        {
            throw new IllegalStateException("Internal Error: IabEnvironment already created");
        }
        
        _This = env;
        _This.initIabLicense();
        
        return _This;
    }
    
    public static IabEnvironment instance()
    {
        if (_This == null)
        {
            // Callers must run create before any use of instance().
            throw new NullPointerException("Internal Error: No instance of IabEnvironment created.");
        }
        
        return _This;
    }
    
    protected abstract String getPublicKey();
    
    protected abstract IabAdmin createIabAdmin(IabEnvironment env, Activity act); 
    protected abstract IabState createIabState();
    
    public abstract List<String> getItemSkuList();
    public abstract List<String> getSubscriptionSkuList();
    
    /*----------------------------------------------------------------------------------------------
     * P R I V A T E   M E M B E R S 
     *----------------------------------------------------------------------------------------------*/
    private class Listener 
        implements IabHelper.OnIabSetupFinishedListener, IabBroadcastReceiver.IabBroadcastListener, 
                   IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener
    {
        @Override
        public void onIabSetupFinished(IabResult result)
        {
            IabEnvironment.this.onSetupFinished(result);
        }

        @Override
        public void receivedBroadcast()
        {
            IabEnvironment.this.onBroadcastReceived();
        }
        
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv)
        {
            IabEnvironment.this.onQueryOwnedItemsFinished(result, inv);
        }
        
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            IabEnvironment.this.onConsumeFinished(purchase, result);
        }
    }

    /*
     * P U B L I C   M E M B E R S ****************************************************************/
    public void startup()
    {
        // Each part is created only when missing, so repeated startup calls do not restart setup.
        // The license is registered again on every call.
        if (m_iabHelper == null)
        {
            logger.debug("-- startup helper");
            
            m_iabHelper = new IabHelper(m_ctx, getPublicKey());

            m_iabHelper.enableDebugLogging(true, TAG);

            // The setup result arrives asynchronously on onSetupFinished.
            m_iabHelper.startSetup(m_listener);
        }

        if (m_iabState == null)
        {
            m_iabState = createIabState();
        }
        
        // m_license is set only by create, so an environment not passed through create fails here.
        m_license.registerIabEnvironment(this);
    }
 
    public void shutdown()
    {
        // The receiver is removed before the helper is nulled. A broadcast arriving after that
        // would otherwise start a query on a null helper.
        unregisterIabBroadcast();
        
        m_license.unregisterIabEnvironment();
        
        if (m_iabHelper != null) 
        {
            logger.debug("-- shutdown helper");
            
            // A running async operation may still finish. Its callback then sees getHelper() as
            // null and is ignored.
            m_iabHelper.disposeWhenFinished();
            m_iabHelper = null;
        }
        
        if (m_iabState != null)
        {
            m_iabState = null;
        }
    }
    
    public void updatePurchaseInfo() throws TIabException
    {
        // The outcome arrives later as an OWNED_ITEMS_LOADED or ERROR broadcast.
        startQueryOwnedItems();
    }

    public IabAdmin createIabAdmin(Activity act)
    {
        return createIabAdmin(this, act);
    }
    
    protected void initIabLicense() 
    {
        // The application class must be a TApplication, or this cast throws.
        TApplication app = (TApplication) m_ctx;
        LicenseInfo licInfo = (LicenseInfo) app.getLicenseInfo();
    
        m_license = (IabLicense) licInfo.getIabLicense();
        if (m_license == null)
        {
            throw new IllegalStateException(
                    "Internal Error: No IabLicense available. Please see class LicenseInfo");
        }
    }
    
    protected void registerIabBroadcast()
    {
        logger.debug("-- registerIabBroadcast");

        // A new receiver is made on each call, and m_receiver keeps only the latest one.
        m_receiver = new IabBroadcastReceiver(m_listener);
        // The Play Store's purchases-updated action triggers a fresh owned-items query.
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        m_ctx.registerReceiver(m_receiver, broadcastFilter);
    }

    protected void unregisterIabBroadcast()
    {
        logger.debug("-- unregisterIabBroadcast");

        if (m_receiver != null) {
            m_ctx.unregisterReceiver(m_receiver);
            m_receiver = null;
        }
    }

    protected void startQueryOwnedItems() throws TIabException 
    {
        try 
        {
            logger.debug("-- startQueryOwnedItems.");
            
            // This TIabException is not one of the caught types, so it reaches the caller
            // unwrapped.
            if (m_iabHelper.isSetupDone() != true) {
                throw new TIabException(m_ctx.getString(R.string.commons_billing_iab_error_setup_not_done));
            }
            
            // The single-argument form returns owned purchases only, with no SKU details.
            m_iabHelper.queryInventoryAsync(m_listener);
        }
        catch (IabHelper.IabAsyncInProgressException
             | IllegalStateException e)
        {
            logger.error("Failed to query owned items. %s", e.getMessage());
            throw new TIabException(m_ctx.getString(R.string.commons_billing_iab_error_start_query_owned_item), e);
        }
    }

    protected void consumePurchase(Purchase purchase) throws TIabException
    {
        try
        {
            logger.debug("-- consumePurchase.");
            // Unlike the queries, there is no setup check here. A helper that is not set up is
            // expected to throw IllegalStateException, which is wrapped.
            m_iabHelper.consumeAsync(purchase, m_listener);
        }
        catch (IabHelper.IabAsyncInProgressException
             | IllegalStateException e)
        {
            logger.error("Error consuming a purchase: %s", e.getMessage());
            throw new TIabException(m_ctx.getString(R.string.commons_billing_iab_error_start_consume_purchase), e);
        }
    }
    
    protected void updateState_SetupFinished()
    {
        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        
        // Register Broadcast Receiver...
        registerIabBroadcast();
        
        // Setup completion is handled like a purchase broadcast: both lead to an owned-items
        // query.
        updateState_PurchaseBroadcastReceived();
    }
    
    protected void updateState_PurchaseBroadcastReceived()
    {
        try
        {
            logger.debug("-- updateState_PurchaseBroadcastReceived.");
            startQueryOwnedItems();
        }
        catch (TIabException e)
        {
            // This runs from callbacks that have no caller to throw to, so failures become ERROR
            // broadcasts.
            sendError(e.getMessage());
        }
    }
    
    protected void updateState_OwnedItems(Inventory inv)
    {
        IabState state = getState();
        
        List<Purchase> lstPurchases = inv.getAllPurchases();
        logger.debug("############### Purchases: %s", lstPurchases.toString());
        
        // The list is rebuilt from scratch, so purchases the store no longer reports drop out.
        state.clearPurchasedList();
        
        for (Purchase purchase : lstPurchases)
        {
            // Only purchases that pass the payload check count as owned.
            if (IabAdmin.verifyDeveloperPayload(purchase) == true)
            {
                state.addPurchase(purchase);
            }
        }
    }

    /**
     * Empty hook that subclasses can override. It runs before PURCHASE_CONSUMED is broadcast.
     */
    protected void updateState_PurchaseConsumed(Purchase purchase, IabResult result)
    {}
    
    protected void sendOwnedItemsLoaded()
    {
        Intent intent = new Intent(IntentUtil.enumToParameter(TIabBroadcastReceiver.ACTION.OWNED_ITEMS_LOADED));
        m_ctx.sendBroadcast(intent);
    }

    private void sendPurchaseConsumed()
    {
        Intent intent = new Intent(IntentUtil.enumToParameter(TIabBroadcastReceiver.ACTION.PURCHASE_CONSUMED));
        m_ctx.sendBroadcast(intent);
    }

    protected void sendError(String sMsg)
    {
        Intent intent = new Intent(IntentUtil.enumToParameter(TIabBroadcastReceiver.ACTION.ERROR));
        intent.putExtra(TIabBroadcastReceiver.EXTRA_ERROR_MSG, sMsg);
        m_ctx.sendBroadcast(intent);
    }

    protected void onSetupFinished(IabResult result)
    {
        if (!result.isSuccess()) 
        {
            sendError(String.format(m_ctx.getString(R.string.commons_billing_iab_error_setup), result.getMessage()));
        }
        else if (m_iabHelper != null)
        {
            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            logger.debug("-- Setup finished successfully!");
            
            updateState_SetupFinished();
        }
    }

    protected void onBroadcastReceived()
    {
        logger.debug("-- Broadcast received!");

        updateState_PurchaseBroadcastReceived();
    }

    protected void onQueryOwnedItemsFinished(IabResult result, Inventory inv)
    {
        logger.debug("-- Query Owned Items finished!");
        
        if (getHelper() != null) 
        {
            if (result.isFailure()) 
            {
                String sFormat = m_ctx.getString(R.string.commons_billing_iab_error_query_owned_item);
                sendError(String.format(Locale.getDefault(), sFormat, result.getMessage()));
            }
            else
            {
                // The order matters: the state is rebuilt first, then the license re-reads it, and
                // the broadcast goes last so its receivers see both updated.
                updateState_OwnedItems(inv);

                m_license.refreshState();

                sendOwnedItemsLoaded();
            }
        }
    }

    protected void onConsumeFinished(Purchase purchase, IabResult result)
    {
        logger.debug("-- Consumption finished!");
        
        if (getHelper() != null)
        {
            if (result.isFailure()) 
            {
                String sFormat = m_ctx.getString(R.string.commons_billing_iab_error_consume_purchase);
                sendError(String.format(Locale.getDefault(), sFormat, result.getMessage()));
            }
            else
            {
                updateState_PurchaseConsumed(purchase, result);

                sendPurchaseConsumed();
            }
        }
    }

    protected Context getContext()
    {
        return m_ctx;
    }
    
    protected IabHelper getHelper()
    {
        return m_iabHelper;
    }

    protected boolean areSubscriptionsSupported()
    {
        // This is false before startup and after shutdown.
        return ((m_iabHelper != null) && (m_iabHelper.subscriptionsSupported() == true));
    }

    public IabState getState()
    {
        // This is null before startup and after shutdown.
        return m_iabState;
    }
}
