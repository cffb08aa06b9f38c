package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.milerio.android.commons.R;
import com.milerio.android.vending.billing.IabAdmin;
import com.milerio.android.vending.billing.IabEnvironment;
import com.milerio.android.vending.billing.IabSkuItem;
import com.milerio.android.vending.billing.IabState;
import com.milerio.android.vending.billing.TIabException;

import java.util.List;
import java.util.Set;

/**
 * A class to encapsulate all variable, non-view objects, in order to save the state easily into a Bundle by invoking
 * {@link Activity#onSaveInstanceState(Bundle)}.
 */
class ViewStateIabList {

	/**
	 * These keys must be the same in saveState and loadState.
	 */
	private static final String FIELD_SKU_SELECTED = "SKU_SELECTED";

	private static final String FIELD_SHOW_WAIT_LAYOUT = "SHOW_WAIT_LAYOUT";

	private static final String FIELD_ERROR = "ERROR";

	private Activity m_activity = null;

	private IabEnvironment m_iabEnv = null;

	private IabAdmin m_iabAdmin = null;

	private String m_sSkuSelected = "";

	/**
	 * The wait layout starts visible and stays until INVENTORY_CHANGED arrives or an error is
	 * shown.
	 */
	private boolean m_bShowLayoutWait = true;

	private String m_sErrorMsg = "";

	/**
	 * Initialization of this state.
	 * 
	 * @param act
	 *            the activity object
	 */
	void initialize(Activity act) {
		m_activity = act;
		m_iabEnv = IabEnvironment.instance();
		// A new admin is created for each activity passed in. Purchases and activity results go
		// through this instance.
		m_iabAdmin = m_iabEnv.createIabAdmin(act);
	}

	/**
	 * Loads the state from the given Bundle.
	 * 
	 * @param bdlSrc
	 *            the Bundle containing the persistent state
	 */
	void loadState(Bundle bdlSrc) {
		// Bundle.getString gives null for a missing key, and getBoolean gives false. saveState
		// always writes all three keys, so bundles it produced hold them all.
		m_sSkuSelected = bdlSrc.getString(FIELD_SKU_SELECTED);
		m_bShowLayoutWait = bdlSrc.getBoolean(FIELD_SHOW_WAIT_LAYOUT);
		m_sErrorMsg = bdlSrc.getString(FIELD_ERROR);
	}

	/**
	 * Saves the current state into the Bundle.
	 * 
	 * @param bdlDest
	 *            the Bundle to store the persistent state
	 */
	void saveState(Bundle bdlDest) {
		bdlDest.putString(FIELD_SKU_SELECTED, m_sSkuSelected);
		bdlDest.putBoolean(FIELD_SHOW_WAIT_LAYOUT, m_bShowLayoutWait);
		bdlDest.putString(FIELD_ERROR, m_sErrorMsg);
	}

	/**
	 * Loads the data. A full update updates the purchase info, otherwise only the inventory is loaded.
	 * 
	 * @param bFullUpdate
	 *            <code>true</code> if this IAB service should be fully updated, <code>false</code> if only the listing
	 *            should be updated.
	 * @throws TIabException
	 *             if loading fails. The reason is provided in the message of this exception.
	 * @see #handleActivityResult(int, int, Intent)
	 */
	void loadData(boolean bFullUpdate) throws TIabException {
		if (bFullUpdate) {
			// A full update goes through the environment. Otherwise only the admin's inventory is
			// reloaded.
			m_iabEnv.updatePurchaseInfo();
		} else {
			m_iabAdmin.loadInventory(false);
		}
	}

	/**
	 * Starts the purchase of the given item. If it is already purchased, the user is notified.
	 * 
	 * @param skuDetails
	 *            the details of this item, which will be purchased
	 * @see #handleActivityResult(int, int, Intent)
	 */
	void purchaseSubscription(final IabSkuItem skuDetails) throws TIabException {
		IabState state = m_iabEnv.getState();

		String sSku = skuDetails.getSku();
		// The selection is recorded before anything can throw, so it is saved even if the purchase
		// fails to start.
		setSkuSelected(sSku);

		// Already purchased: notify the user, but continue.
		Set<String> setPurchased = state.getPurchasedSkuListCopy();
		// This check only shows a toast and does not stop the purchase.
		if (setPurchased.contains(sSku)) {
			String sMsg = m_activity.getString(R.string.commons_billing_iab_error_already_purchased);
			Toast.makeText(m_activity, sMsg, Toast.LENGTH_LONG).show();
		}

		// A TIabException from here reaches the activity, which shows it as an error.
		m_iabAdmin.purchaseSubscription(sSku);
	}

	/**
	 * Passes the result of a purchase that the user initiated to the IAB admin.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return <code>true</code> if the result was handled by the IAB admin
	 * @see #loadData(boolean)
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return m_iabAdmin.handleActivityResult(requestCode, resultCode, data);
	}

	/* Getters and setters. */

	List<IabSkuItem> generateDataList() {
		// The caller sorts this list in place.
		List<IabSkuItem> lstResult = m_iabAdmin.getSkuDetailsListCopy();
		return lstResult;
	}

	String getSkuSelected() {
		return m_sSkuSelected;
	}

	void setSkuSelected(String sSkuSelected) {
		m_sSkuSelected = sSkuSelected;
	}

	boolean isLayoutWaitShown() {
		return m_bShowLayoutWait;
	}

	void setLayoutWaitShown(boolean bShowLayoutWait) {
		m_bShowLayoutWait = bShowLayoutWait;
	}

	String getErrorMsg() {
		return m_sErrorMsg;
	}

	void setErrorMsg(String sErrorMsg) {
		m_sErrorMsg = sErrorMsg;
	}
}
