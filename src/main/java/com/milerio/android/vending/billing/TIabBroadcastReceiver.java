package com.milerio.android.vending.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milerio.android.util.IntentUtil;
import com.milerio.commons.logger.ILogger;

/**
 * A BroadcastReceiver that handles the IAB specific broadcasts.
 */
public class TIabBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The types of the IAB specific broadcasts.
	 */
	public enum ACTION {

		/** the error broadcast type */
		ERROR,

		/** the inventory refresh broadcast type */
		INVENTORY_CHANGED,

		/** broadcast type: if player's local list of purchases is available */
		OWNED_ITEMS_LOADED,

		/** the broadcast type for finished purchases */
		PURCHASE_FINISHED,

		/** the broadcast type for consumed purchases */
		PURCHASE_CONSUMED,

	}

	/**
	 * The broadcast listener interface.
	 */
	public interface Listener {

		/**
		 * Will be executed once the Broadcast has been received by this class.
		 * 
		 * @param eAction
		 *            the action enum to determine what has happened
		 */
		public void onIabEventReceived(ACTION eAction);

		/**
		 * Will be executed once an error broadcast has been received by this class.
		 * 
		 * @param sErrorMsg
		 *            the error message of the broadcast
		 */
		public void onError(String sErrorMsg);

	}

	/**
	 * Senders must put the error text under this key, because onError reads it only from there.
	 */
	public static final String EXTRA_ERROR_MSG = IntentUtil.genParameterName(TIabBroadcastReceiver.class, "ERROR_MSG");

	protected static ILogger logger = IabEnvironment.logger;
	private Context m_ctx;
	private Listener m_listener;

	/**
	 * Constructor to create a new BroadcastReceiver with the given context.
	 * 
	 * @param ctx
	 *            The context to be used to bind the Receiver to
	 * @param listener
	 *            the listener to handle the receives
	 */
	public TIabBroadcastReceiver(Context ctx, Listener listener) {
		super();
		// The application context is kept so the receiver does not hold on to an activity.
		// register and unregister both use m_ctx, so they always address the same context.
		m_ctx = ctx.getApplicationContext();
		m_listener = listener;
	}

	/**
	 * Registers this BroadcastReceiver.
	 */
	public void register() {
		IntentFilter filter = new IntentFilter();

		// Create intent filter append all actions
		for (ACTION eAction : ACTION.values()) {
			// Every enum constant is registered, so a new ACTION is received without further
			// changes. onReceive maps the action back with parameterToEnum, so the two conversions
			// must stay inverse.
			filter.addAction(IntentUtil.enumToParameter(eAction));
		}

		m_ctx.registerReceiver(this, filter);
	}

	/**
	 * Unregisters this BroadcastReceiver.
	 */
	public void unregister() {
		try {
			// unregister may be called before register or more than once. The
			// IllegalArgumentException for an unknown receiver is swallowed.
			m_ctx.unregisterReceiver(this);
		} catch (IllegalArgumentException e) {
			// receiver was not registered;
			// Ignore...
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String sAction = intent.getAction();
		logger.debug("-- Broadcast Received: %s", sAction);

		final ACTION eAction = IntentUtil.parameterToEnum(ACTION.class, sAction);
		switch (eAction) {
		case INVENTORY_CHANGED:
		case OWNED_ITEMS_LOADED:
		case PURCHASE_FINISHED:
		case PURCHASE_CONSUMED:
			// Without a listener, events are dropped silently.
			if (m_listener != null) {
				m_listener.onIabEventReceived(eAction);
			}
			break;
		case ERROR:
			onError(intent);
			break;
		}
	}

	/**
	 * Handles an error broadcast. The error message is passed as the {@link #EXTRA_ERROR_MSG} extra.
	 * 
	 * @param intent
	 *            intent that contains the error msg as extra parameter
	 */
	void onError(Intent intent) {
		// If the extra is missing, sMsg is null and is passed on as null.
		String sMsg = intent.getStringExtra(EXTRA_ERROR_MSG);

		if (m_listener != null) {
			m_listener.onError(sMsg);
		}
	}

}
