package com.milerio.android.vending.billing.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.milerio.android.commons.R;
import com.milerio.android.vending.billing.IabSkuItem;

/**
 * The list row adapter of an {@link IabListActivity}, to show Billing Items in a list.
 */
class IabAdapter extends ArrayAdapter<IabSkuItem> {

	IabAdapter(Context ctx) {
		super(ctx, R.layout.commons_activity_iab_list_item);
	}

	@Override
	public View getView(int position, View viewRowOrig, ViewGroup parent) {
		// A recycled row already carries its ViewHolder tag. A holder is only built for newly
		// inflated rows.
		View viewRow = initList(viewRowOrig, parent);
		IabSkuItem skuDetails = getItem(position);
		updateControls(viewRow, skuDetails);

		return viewRow;
	}

	/**
	 * Inflates and initializes this row view, by creating a cached holder on first run.
	 * 
	 * @param convertView
	 *            the row view
	 * @param parent
	 *            the parent ViewGroup
	 * @return the row view
	 */
	private View initList(View convertView, ViewGroup parent) {
		View viewRow;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// attachToRoot is false because the ListView adds the row itself. Passing parent still
			// supplies the layout params.
			viewRow = inflater.inflate(R.layout.commons_activity_iab_list_item, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.txtTitle = (TextView) viewRow.findViewById(R.id.commons_billing_iabitem_txtTitle);
			holder.txtDescription = (TextView) viewRow.findViewById(R.id.commons_billing_iabitem_txtDescription);
			holder.txtPrice = (TextView) viewRow.findViewById(R.id.commons_billing_iabitem_txtPrice);
			holder.txtItemType = (TextView) viewRow.findViewById(R.id.commons_billing_iabitem_txtItemType);
			holder.txtPurchased = (TextView) viewRow.findViewById(R.id.commons_billing_iabitem_txtPurchased);

			viewRow.setTag(holder);
		} else {
			viewRow = convertView;
		}
		return viewRow;
	}

	/**
	 * Updates the controls according to the given purchase data.
	 * 
	 * @param viewRow
	 *            the row view
	 * @param skuItem
	 *            the purchase item data
	 */
	private void updateControls(View viewRow, IabSkuItem skuItem) {
		// This relies on the tag set in initList. A view without that holder would fail here.
		ViewHolder holder = (ViewHolder) viewRow.getTag();

		holder.txtTitle.setText(skuItem.getTitle());
		holder.txtDescription.setText(skuItem.getDescription());
		holder.txtPrice.setText(skuItem.getPrice());

		Context ctx = getContext();
		String sTextType;
		switch (skuItem.getType()) {
		case INAPP:
			sTextType = ctx.getString(R.string.commons_billing_iab_purchase_type_inapp);
			break;
		case SUBSCRIPTION:
			sTextType = ctx.getString(R.string.commons_billing_iab_purchase_type_subscription);
			break;
		default:
			// INVALID items show an empty type label.
			sTextType = "";
			break;
		}
		holder.txtItemType.setText(sTextType);

		final boolean bPurchased = skuItem.isPurchased();
		// INVISIBLE rather than GONE keeps the label's space, so purchased and unpurchased rows
		// have the same layout.
		holder.txtPurchased.setVisibility(bPurchased ? View.VISIBLE : View.INVISIBLE);

		// Purchased rows are drawn disabled.
		viewRow.setEnabled(!bPurchased);
	}

	/**
	 * The cached item holder class of the purchase list items.
	 */
	private static class ViewHolder {

		TextView txtTitle;

		TextView txtDescription;

		TextView txtPrice;

		TextView txtItemType;

		TextView txtPurchased;

	}

}
