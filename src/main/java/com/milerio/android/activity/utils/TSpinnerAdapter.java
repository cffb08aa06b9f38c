package com.milerio.android.activity.utils;

import android.content.Context;
import android.util.SparseArray;
import android.widget.ArrayAdapter;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

//############################################################################
/**
* Class TSpinnerAdapter overrides {@link ArrayAdapter} to provide special
* features like a map of the items by their integer keys.
*/
//############################################################################
public class TSpinnerAdapter extends ArrayAdapter<TSpinnerItem>
{
	//========================================================================
	//= Members and Constants                                                 =
	//========================================================================

	/* Properties */
	private SparseArray<TSpinnerItem> m_spaItems;

	//========================================================================
	//= Constructors and Destructors                                          =
	//========================================================================

	//------------------------------------------------------------------------
	protected TSpinnerAdapter(Context ctx, int nResId, TSpinnerItem[] items)
	//------------------------------------------------------------------------
	{
		super(ctx, nResId, items);
	}

	//------------------------------------------------------------------------
	protected TSpinnerAdapter(Context ctx, int nResId, int textViewResourceId,
			TSpinnerItem[] items)
	//------------------------------------------------------------------------
	{
		super(ctx, nResId, textViewResourceId, items);
	}

	//------------------------------------------------------------------------
	protected TSpinnerAdapter(Context ctx, int nResId, List<TSpinnerItem> lstItems)
	//------------------------------------------------------------------------
	{
		super(ctx, nResId, lstItems);
	}

	//------------------------------------------------------------------------
	protected TSpinnerAdapter(Context ctx, int nResId, int textViewResourceId,
			  				  List<TSpinnerItem> lstItems)
	//------------------------------------------------------------------------
	{
		super(ctx, nResId, textViewResourceId, lstItems);
	}

	//------------------------------------------------------------------------
	protected TSpinnerAdapter(Context ctx, int nResId, int nResIdTexView)
	//------------------------------------------------------------------------
	{
		super(ctx, nResId, nResIdTexView);
	}

	//------------------------------------------------------------------------
	public TSpinnerAdapter(Context ctx, int nResId)
	//------------------------------------------------------------------------
	{
		// Starts with no items and no key map. Fill it, then call buildItemMap before
		// getPositionForKey.
		super(ctx, nResId);
	}

	//========================================================================
	//= Method Implementations                                                =
	//========================================================================

	//------------------------------------------------------------------------
	/**
	 * Create a new {@link TSpinnerAdapter} from external resources.
	 * The resource will contain any number of strings in a string-array along
	 * with an array of keys that defines the same order. From that the adapter
	 * prepares the key and text lists.
	 *
	 * @param ctx The application's environment.
	 * @param anKeys An array of keys to build an array of {@link TSpinnerItem}.
	 * @param nResIdCaptions The identifier for the string array of captions.
	 *
	 * @return An adapter for a spinner to display the list of items.
	 */
	//------------------------------------------------------------------------
	static public TSpinnerAdapter createFromResource ( Context ctx, int[] anKeys,
			                                           int nResIdCaptions )
	//------------------------------------------------------------------------
	{
		// The TSpinnerItems consist a key-value-pairs for the spinners UI text.
		List<TSpinnerItem> lstItems = new ArrayList<TSpinnerItem>();
    	// Get the captions from the string array.
	    String[] asCaptions = ctx.getResources().getStringArray(nResIdCaptions);

        // Check null pointer
        if(anKeys==null) {
            // Keys are checked only after the caption array has been read, so a bad caption
            // resource ID fails first.
            throw new NullPointerException(
            	"SpinnerAdapter: Key array must not be null."); //$NON-NLS-1$
        }

        // Check null pointer
        if (asCaptions==null) {
            throw new NullPointerException(
            	"SpinnerAdapter: Caption array must not be null."); //$NON-NLS-1$
        }

        // Check length
        if (anKeys.length!=asCaptions.length) {
            // Keys and captions pair by index. Keys {10, 20} with captions {"A", "B"} give items
            // 10/A and 20/B, while 3 keys with 2 captions are rejected. Two empty arrays give an
            // empty adapter.
            throw new InvalidParameterException(
				"SpinnerAdapter: Length of key array and length of caption array must be equal."); //$NON-NLS-1$
        }

		// Add to list
		for (int i=0; i<anKeys.length; i++) {
			lstItems.add(new TSpinnerItem(anKeys[i], asCaptions[i]));
		}

   		// Fill the spinners adapter.
		TSpinnerAdapter pObj = new TSpinnerAdapter(ctx,
				android.R.layout.simple_spinner_item, lstItems);

		// Fill spinners key => item in Map.
		pObj.buildItemMap();

		// Return fully filled spinner.
		return pObj;
	}

	//========================================================================
	//= Methods                                                               =
	//========================================================================

	//------------------------------------------------------------------------
	public void buildItemMap ()
	//------------------------------------------------------------------------
	{
		// Prepare map for faster access.
		m_spaItems = new SparseArray<TSpinnerItem>(getCount());

		// Call again whenever items or their keys change. add, remove and setKey do not update
		// this map.
		for(int i=0; i<getCount(); i++) {
			TSpinnerItem item = getItem(i);
			// put overwrites on a duplicate key, so the last item wins. With keys {1, 2, 1},
			// getPositionForKey(1) returns 2.
			m_spaItems.put(item.getKey(), item);
		}
	}

	//------------------------------------------------------------------------
	/**
	 * Helper method to find the adapter position for a integer key-value.
	 *
	 * @param nKey The numeric key to find.
	 * @return The position of maching entry in the array, or -1 if not found.
	 */
	//------------------------------------------------------------------------
	public int getPositionForKey(int nKey)
	//------------------------------------------------------------------------
	{
		// m_spaItems is null until buildItemMap has run, so that call must come first.
		TSpinnerItem item = m_spaItems.get(nKey);
		// getPosition searches by equals, which TSpinnerItem does not override. The match is
		// therefore on the very item stored in the map.
		return (item != null) ? getPosition(item) : -1;
	}
}
