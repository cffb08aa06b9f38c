package com.milerio.android.activity.utils;

//############################################################################
/**
* Class TSpinnerItem holds a Key-String Pair.
* <p>
* This item class is used by the TSpinnerAdapter.
*/
//############################################################################
public class TSpinnerItem
{
	//========================================================================
	//= Members and Constants                                                 =
	//========================================================================

	/* Properties */
	private int    m_nKey;
	/**
	 * This is the text the spinner shows, because ArrayAdapter displays each item through
	 * toString.
	 */
	private String m_sCaption;

	//========================================================================
	//= Constructors and Destructors                                          =
	//========================================================================

	//------------------------------------------------------------------------
	/**
	 * The TSpinnerItem class is easy initialized by a key and a caption info.
	 *
	 * @param nKey The Key-information for the spinner-entry.
	 * @param sCaption The captionstring of the spinner-entry.
	 */
	//------------------------------------------------------------------------
	public TSpinnerItem (int nKey, String sCaption)
	//------------------------------------------------------------------------
	{
		// equals and hashCode are not overridden, so two items with the same key and caption are
		// still different items for adapter lookups.
		m_nKey = nKey;
		m_sCaption = sCaption;
	}

	//========================================================================
	//= Methods                                                               =
	//========================================================================

	//------------------------------------------------------------------------
	/**
	 * The toString-Method gives us the items caption visible by default
	 *
	 * @return the caption for this item
	 */
	//------------------------------------------------------------------------
	@Override
	public String toString()
	//------------------------------------------------------------------------
	{
		// ArrayAdapter fills each row from this value, so changing the caption changes what the
		// spinner displays.
		return m_sCaption;
	}

	//------------------------------------------------------------------------
	/**
	 * The getKey-Method gives us the items value bound to the item.
	 *
	 * @return the items key-value
	 */
	//------------------------------------------------------------------------
	public int getKey()
	//------------------------------------------------------------------------
	{
		return m_nKey;
	}

	//------------------------------------------------------------------------
	/**
	 * The setKey-Method sets the items value bound to the item
	 *
	 * @param key the key-information for the spinners entry.
	 */
	//------------------------------------------------------------------------
	public void setKey(int key)
	//------------------------------------------------------------------------
	{
		// Changing the key of an item already in a TSpinnerAdapter leaves that adapter's key map
		// stale until buildItemMap runs again.
		m_nKey = key;
	}

	//------------------------------------------------------------------------
	/**
	 * The getCaption-Method gives us the items caption visible by default
	 *
	 * @return the caption for this item
	 */
	//------------------------------------------------------------------------
	public String getCaption()
	//------------------------------------------------------------------------
	{
		return m_sCaption;
	}

	//------------------------------------------------------------------------
	/**
	 * The setCaption-Method sets the items caption
	 *
	 * @param caption the caption for this item
	 */
	//------------------------------------------------------------------------
	public void setCaption(String caption)
	//------------------------------------------------------------------------
	{
		m_sCaption = caption;
	}
}
