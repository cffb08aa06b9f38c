package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.milerio.android.activity.utils.ListLoader;
import com.milerio.android.commons.R;
import com.milerio.android.vending.billing.IabSkuItem;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;
import com.milerio.android.vending.billing.TIabException;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.logger.LoggerFactory;

import java.util.Collections;
import java.util.List;

/**
 * Activity to list all available SKUs (for Google Play Store Billing).
 */
public class IabListActivity extends Activity implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<IabSkuItem>>, TIabBroadcastReceiver.Listener {

	protected static ILogger logger = LoggerFactory.getLogger("TEC-IT IabListActivity");

	// Views
	LinearLayout m_layList = null;
	LinearLayout m_layWait = null;
	ListView m_lvProducts = null;
	private TextView m_tvDescription;
	private TextView m_txtEmptyList;
	private TextView m_txtError;

	// State and Broadcast receiver
	private ViewStateIabList m_state = new ViewStateIabList();
	private TIabBroadcastReceiver m_receiver = null;

	// Adapters
	private IabAdapter m_adapter = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commons_activity_iab_list);

		// Initialize state
		m_state.initialize(this);
		// The saved state must be restored after initialize and before initView. The first
		// updateView then reflects the restored wait and error flags.
		loadState(savedInstanceState);

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Create and register receiver.
		m_receiver = new TIabBroadcastReceiver(this, this);
		m_receiver.register();

		// Load Billing data (full update)
		loadData(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister the Broadcasts
		m_receiver.unregister();
	}

	/**
	 * Loads the IAB data.
	 * 
	 * @param bFullUpdate
	 *            <code>true</code> if the state should make a full update, <code>false</code> if only the inventory
	 *            should be loaded
	 * @see com.milerio.android.vending.billing.IabEnvironment#updatePurchaseInfo()
	 */
	private void loadData(boolean bFullUpdate) {
		try {
			m_state.loadData(bFullUpdate);
		} catch (TIabException e) {
			// Load failures are shown the same way as error broadcasts: the wait layout is hidden
			// and the message is displayed.
			onError(e.getMessage());
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper to Handle
		if (!m_state.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here'd be where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			logger.debug("-- onActivityResult handled by IAB admin");
		}
	}

	/**
	 * First run initialization of this activity's views.
	 */
	private void initView() {
		initListView();
		updateView(true);
	}

	/**
	 * Initialize the views into listView mode.
	 */
	private void initListView() {
		// Views
		m_layList = (LinearLayout) findViewById(R.id.commons_billing_iab_layList);
		m_layWait = (LinearLayout) findViewById(R.id.commons_billing_iab_layWait);
		m_tvDescription = (TextView) findViewById(R.id.commons_billing_iab_tvDescription);
		m_txtEmptyList = (TextView) findViewById(R.id.commons_billing_iab_txtListEmpty);
		m_txtError = (TextView) findViewById(R.id.commons_billing_iab_txtError);

		// Adapter and ListView
		m_adapter = new IabAdapter(this);
		m_lvProducts = (ListView) findViewById(R.id.commons_billing_iab_lvProducts);
		m_lvProducts.setOnItemClickListener(this);
		m_lvProducts.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		m_lvProducts.setAdapter(m_adapter);
	}

	/**
	 * Updates all elements according to the state model and the given parameter.
	 * 
	 * @param bFull
	 *            <code>true</code> if the data should be fully updated, <code>false</code> if only a minor part should
	 *            be updated.
	 */
	private void updateView(boolean bFull) {
		// The list and the wait layout are mutually exclusive; exactly one is visible.
		boolean bShowLayoutWait = m_state.isLayoutWaitShown();
		m_layList.setVisibility(bShowLayoutWait ? View.GONE : View.VISIBLE);
		m_layWait.setVisibility(bShowLayoutWait ? View.VISIBLE : View.GONE);

		String sGooglePlayInfo = getString(R.string.commons_billing_iab_txtInfo_text);
		updateDescriptionView(m_tvDescription, sGooglePlayInfo);
		updateListView(bFull);
	}

	/**
	 * Updates the description view with the given text.
	 * 
	 * @param tv
	 *            the description text view
	 * @param text
	 *            the new text of the view
	 */
	private void updateDescriptionView(TextView tv, String text) {
		if (text == null || text.isEmpty()) {
			tv.setVisibility(View.INVISIBLE);
		} else {
			tv.setVisibility(View.VISIBLE);
			// The info text is HTML. LinkMovementMethod makes its links clickable.
			tv.setText(Html.fromHtml(text));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Updates the empty list and error views, and restarts the loader on a full update.
	 * 
	 * @param bFull
	 *            <code>true</code> to do a full update by restarting the loader, <code>false</code> just to update the
	 *            error message
	 */
	private void updateListView(boolean bFull) {
		boolean bListEmpty = false;
		// The state list is read only to decide on the empty view. The adapter is filled later by
		// the loader.
		List<IabSkuItem> lstData = m_state.generateDataList();
		if (lstData.size() == 0) {
			bListEmpty = true;
		}

		String sErrorMsg = m_state.getErrorMsg();

		m_txtEmptyList.setVisibility(bListEmpty ? View.VISIBLE : View.GONE);
		m_txtError.setText(sErrorMsg);
		// The error message must not be null here. An empty string hides the error view.
		m_txtError.setVisibility(sErrorMsg.isEmpty() ? View.GONE : View.VISIBLE);

		if (bFull) {
			// Loader id 0 is the only loader. Restarting discards its old result and reloads
			// through loadIabList.
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Nullable
	public List<IabSkuItem> loadIabList() {
		List<IabSkuItem> lstResult = m_state.generateDataList();
		if (lstResult != null) {
			// The list is sorted in place by order id, so rows appear in their configured order.
			Collections.sort(lstResult, new IabSkuItem.SkuComparator());
		}

		return lstResult;
	}

	@Override
	public void onIabEventReceived(TIabBroadcastReceiver.ACTION eAction) {
		boolean bUpdateView;
		switch (eAction) {
		case INVENTORY_CHANGED:
			// Change loading status and relaunch update
			m_state.setLayoutWaitShown(false);
			bUpdateView = true;
			updateView(bUpdateView);
			break;
		case OWNED_ITEMS_LOADED:
			// Launch update
			bUpdateView = false;
			loadData(bUpdateView);
			break;
		default:
			// Broadcast is not meant for us
			break;
		}
	}

	@Override
	public void onError(String sErrorMsg) {
		// Hide wait layout and show error.
		m_state.setLayoutWaitShown(false);
		showError(sErrorMsg);
	}

	/**
	 * Stores the error message and updates all views accordingly.
	 * 
	 * @param sErrorMsg
	 *            the error message
	 */
	private void showError(String sErrorMsg) {
		m_state.setErrorMsg(sErrorMsg);
		updateView(false);
	}

	/**
	 * Hides error messages.
	 */
	private void hideError() {
		m_state.setErrorMsg("");
		updateView(false);
	}

	/**
	 * Loads the state of this activity.
	 * 
	 * @param bdlSrc
	 *            the state bundle
	 */
	private void loadState(Bundle bdlSrc) {
		if (bdlSrc != null) {
			m_state.loadState(bdlSrc);
		}
	}

	/**
	 * Saves the state into the given Bundle.
	 * 
	 * @param bdlDest
	 *            the Bundle to save the state
	 */
	private void saveState(Bundle bdlDest) {
		m_state.saveState(bdlDest);
	}

	@Override
	public Loader<List<IabSkuItem>> onCreateLoader(int id, Bundle args) {
		return new BillingItemListLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List<IabSkuItem>> loader, List<IabSkuItem> lstBillingItems) {
		// Fill data into the adapter
		if (m_adapter != null) {
			// Only a partial update is done here. Passing true would restart the loader from its
			// own result callback and load again endlessly.
			updateView(false);
			// Clearing before addAll makes each load replace the rows instead of appending to
			// them. A null list leaves the adapter empty.
			m_adapter.clear();

			// Check if the list exists
			if (lstBillingItems != null) {
				m_adapter.addAll(lstBillingItems);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<IabSkuItem>> loader) {
		if (m_adapter != null) {
			m_adapter.clear();
		}
	}

	/**
	 * The underlying ListLoader class, in order to be able to be initialized by a LoaderManager.
	 */
	private static class BillingItemListLoader extends ListLoader<IabSkuItem> {

		IabListActivity m_act;

		BillingItemListLoader(IabListActivity activity) {
			super(activity);
			m_act = activity;
		}

		@Override
		protected List<IabSkuItem> getData() {
			return m_act.loadIabList();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			IabSkuItem skuDetails = (IabSkuItem) m_lvProducts.getItemAtPosition(position);
			// The purchase is started even for items already purchased. ViewStateIabList only
			// shows a notice for those.
			m_state.purchaseSubscription(skuDetails);
		} catch (TIabException e) {
			onError(e.getMessage());
		}
	}

}
