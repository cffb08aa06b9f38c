package com.milerio.android.vending.billing;

import com.milerio.android.vending.billing.util.SkuDetails;

import java.util.Comparator;

/**
 * A class that represents an item which can be purchased in the Google Play Store.
 */
public class IabSkuItem {

	/**
	 * Enumeration that specifies the type of an item available for purchase.
	 */
	public enum Type {

		/** an in-app purchase item */
		INAPP,

		/** a subscription item */
		SUBSCRIPTION,

		/** the type could not be determined */
		INVALID

	}

	/** local product identifier */
	private String m_sSku = "";

	/** product title */
	private String m_sTitle = "";

	/** product description */
	private String m_sDescription = "";

	/** product type */
	private Type m_eType = Type.INVALID;

	/** product price */
	private String m_sPrice = "";

	/** order of the product within a list */
	private int m_nOrder = -1;

	/** indicates whether this item is purchased */
	private boolean m_bPurchased = false;

	/**
	 * Constructor to create an empty Billing item.
	 */
	public IabSkuItem() {
		super();
	}

	/**
	 * Constructor to create a Billing item by the given SKU details. If the item is a subscription, it <b>must</b> be
	 * set as purchased manually!
	 * 
	 * @param skuDetails
	 *            the details of the item from the Google Play Store
	 * @param nOrder
	 *            the order of the item within a list of items
	 */
	public IabSkuItem(final SkuDetails skuDetails, final int nOrder) {
		super();
		m_sSku = skuDetails.getSku();
		m_sTitle = skuDetails.getTitle();
		m_sDescription = skuDetails.getDescription();
		m_sPrice = skuDetails.getPrice();
		m_nOrder = nOrder;
		m_bPurchased = false;

		// The Play type string is first mapped to a number, then to the enum. Any value other than
		// "inapp" or "subs" ends up as INVALID. A null type string makes the String switch throw
		// NullPointerException.
		int nType = -1;
		switch (skuDetails.getType()) {
		case "inapp":
			nType = 0;
			break;
		case "subs":
			nType = 1;
			break;
		}

		switch (nType) {
		case 0:
			m_eType = Type.INAPP;
			break;
		case 1:
			m_eType = Type.SUBSCRIPTION;
			break;
		default:
			m_eType = Type.INVALID;
			break;
		}
	}

	/**
	 * Copy constructor. The title of the copy is cropped by its suffix.
	 * 
	 * @param src
	 *            the source product which is copied
	 */
	public IabSkuItem(final IabSkuItem src) {
		super();
		m_sSku = src.m_sSku;
		// Only the copy gets the cropped title; the source keeps its full title. Cropping twice
		// changes nothing, because a cropped title contains no '(' any more.
		m_sTitle = cropTitleSuffix(src.m_sTitle);
		m_sDescription = src.m_sDescription;
		m_eType = src.m_eType;
		m_sPrice = src.m_sPrice;
		m_nOrder = src.m_nOrder;
		m_bPurchased = src.m_bPurchased;
	}

	/**
	 * Creates a copy of this item.
	 * 
	 * @return a copy of this item
	 */
	public IabSkuItem copy() {
		// The copy's title is cropped, so it can differ from getTitle() of this item.
		return new IabSkuItem(this);
	}

	/**
	 * Crops a suffix of a Title if exists, which starts with "(". ie, "xyz (suffix)" results to "xyz "
	 * 
	 * @param sTitleOrig
	 *            the input title
	 * @return the suffix part modified String
	 */
	private String cropTitleSuffix(final String sTitleOrig) {
		if (sTitleOrig == null) {
			return null;
		}

		final String sTitleResult;
		// The title is cut at the first '(' and the space before it is kept. For example, "Pro
		// (App) (x)" becomes "Pro ", and "(x)" becomes "".
		int nIndexSuffix = sTitleOrig.indexOf('(');
		if (nIndexSuffix < 0) {
			sTitleResult = sTitleOrig;
		} else {
			sTitleResult = sTitleOrig.substring(0, nIndexSuffix);
		}

		return sTitleResult;
	}

	/**
	 * @return the local identifier
	 */
	public String getSku() {
		return m_sSku;
	}

	/**
	 * Sets a new local identifier to this item. Use with care!
	 * 
	 * @param sSku
	 *            the new identifier
	 */
	public void setSku(final String sSku) {
		m_sSku = sSku;
	}

	/**
	 * @return the title of this item
	 */
	public String getTitle() {
		return m_sTitle;
	}

	/**
	 * Sets a new title to this item. Use with care.
	 * 
	 * @param sTitle
	 *            the new title
	 */
	public void setTitle(final String sTitle) {
		m_sTitle = sTitle;
	}

	/**
	 * @return the full description of this item
	 */
	public String getDescription() {
		return m_sDescription;
	}

	/**
	 * Sets a new description to this item. Use with care.
	 * 
	 * @param sDescription
	 *            the new description
	 */
	public void setDescription(final String sDescription) {
		m_sDescription = sDescription;
	}

	/**
	 * @return the type of this product
	 */
	public Type getType() {
		return m_eType;
	}

	/**
	 * Sets a new type to this item. Use with care.
	 * 
	 * @param eType
	 *            the new type
	 */
	public void setType(final Type eType) {
		m_eType = eType;
	}

	/**
	 * @return the price of this product, including the currency symbol
	 */
	public String getPrice() {
		return m_sPrice;
	}

	/**
	 * Sets a new price to this item. Use with care.
	 * 
	 * @param sPrice
	 *            the price
	 */
	public void setPrice(final String sPrice) {
		m_sPrice = sPrice;
	}

	/**
	 * @return the order of this item within a list
	 */
	public int getOrderId() {
		return m_nOrder;
	}

	/**
	 * @return <code>true</code> if this item is marked as purchased
	 */
	public boolean isPurchased() {
		return m_bPurchased;
	}

	/**
	 * Sets the <code>purchased</code> status of this item. It can be either <code>true</code> or <code>false</code>,
	 * depending on the status of the purchase and the type of the item.
	 * 
	 * @param bPurchased
	 *            the purchased flag
	 */
	public void setPurchased(final boolean bPurchased) {
		m_bPurchased = bPurchased;
	}

	private static int compareOrderId(final IabSkuItem lhs, final IabSkuItem rhs) {
		final int nLhs = lhs.getOrderId();
		final int nRhs = rhs.getOrderId();
		// An explicit three-way comparison is used instead of nLhs - nRhs, which could overflow
		// for extreme values. Items left at the default order -1 sort before order 0. Equal orders
		// return 0, so Collections.sort keeps their list order.
		return nLhs < nRhs ? -1 : nLhs == nRhs ? 0 : 1;
	}

	/**
	 * A comparator to sort a list of product/billing items by its <code>orderId</code>s
	 */
	public static class SkuComparator implements Comparator<IabSkuItem> {

		@Override
		public int compare(final IabSkuItem lhs, final IabSkuItem rhs) {
			return compareOrderId(lhs, rhs);
		}

	}

}
