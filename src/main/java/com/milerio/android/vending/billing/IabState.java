package com.milerio.android.vending.billing;

import com.milerio.android.vending.billing.util.Purchase;
import com.milerio.commons.logger.ILogger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class that saves the state of a In-app purchase process.
 */
public class IabState {

	/**
	 * This logger is shared with IabEnvironment rather than being a logger of its own.
	 */
	protected static ILogger logger = IabEnvironment.logger;

	/** all purchased SKUs, mapped by their SKU identifier */
	private Map<String, Purchase> m_mapPurchases = new HashMap<String, Purchase>();

	/**
	 * Constructor to create a new State object.
	 */
	protected IabState() {
		super();
	}

	/**
	 * Validates all purchases of this state with the given license. This implementation performs no validation.
	 * 
	 * @param iabLicense
	 *            the license which is used for verification
	 * @return always <code>false</code>
	 */
	@SuppressWarnings("static-method")
	public synchronized boolean validate(IabLicense iabLicense) {
		// The purchase map is not inspected here, so no purchase is ever reported as valid by this
		// class.
		return false;
	}

	/**
	 * Calculates a expiration timestamp of a purchase by the given timestamp when it was purchased.
	 * 
	 * @param lPurchaseTime
	 *            the timestamp of the purchase
	 * @return a timestamp that represents the moment the purchase will be expired
	 */
	@SuppressWarnings("static-method")
	protected long calculateExpirationTime(long lPurchaseTime) {
		final Calendar limit = Calendar.getInstance();
		limit.setTimeInMillis(lPurchaseTime);
		// The expiry is 30 years after the purchase time, computed in the default time zone. It
		// only has to lie in the future.
		limit.add(Calendar.YEAR, 30); // just return something in the future
		return limit.getTimeInMillis();
	}

	@Override
	public String toString() {
		return "Purchases: " + m_mapPurchases + "\n";
	}

	/**
	 * Clears the list of all purchases.
	 */
	public synchronized void clearPurchasedList() {
		m_mapPurchases.clear();
	}

	/**
	 * Adds a purchase to this state.
	 * 
	 * @param purchase
	 *            the purchase to add
	 */
	public synchronized void addPurchase(Purchase purchase) {
		// Purchases are keyed by SKU, so a later purchase of the same SKU replaces the earlier
		// one. A null purchase throws here.
		m_mapPurchases.put(purchase.getSku(), purchase);
	}

	/**
	 * Returns a copy of all purchases as a String set.
	 * 
	 * @return all purchases in this state as a String set.
	 */
	public synchronized Set<String> getPurchasedSkuListCopy() {
		// The new set is a snapshot, so callers can iterate it without holding this object's lock.
		return new HashSet<String>(m_mapPurchases.keySet());
	}

	/**
	 * Returns a copy of all purchases of this state.
	 * 
	 * @return a copy of all purchases in this state
	 */
	public synchronized Set<Purchase> getPurchasesListCopy() {
		// Only the set is new; the Purchase objects are the same ones held in the map.
		return new HashSet<Purchase>(m_mapPurchases.values());
	}

	/**
	 * Returns all purchases as a map of SKU to Purchase.
	 * 
	 * @return all purchases in this state as a map
	 */
	protected synchronized Map<String, Purchase> getPurchasesMap() {
		// This returns the live map, not a copy. The lock is released on return, so callers that
		// iterate it must synchronize on this state themselves.
		return m_mapPurchases;
	}

}
