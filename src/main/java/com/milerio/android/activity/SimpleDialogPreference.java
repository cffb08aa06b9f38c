package com.milerio.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Customized {@link DialogPreference} that invokes an {@link OnButtonClickListener} when a button is clicked.
 * 
 */
public class SimpleDialogPreference extends DialogPreference
{

	/** Listener to be invoked on button click. */
	private OnButtonClickListener onButtonClickListener = null;

	/** {@inheritDoc} */
	public SimpleDialogPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/** {@inheritDoc} */
	public SimpleDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Set the listener to be invoked on button click.
	 */
	public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener)
	{
		this.onButtonClickListener = onButtonClickListener;
	}

	/**
	 * Called when a dialog button is clicked.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The base handling runs first, so the preference has recorded the clicked button before
		// the listener is told.
		super.onClick(dialog, which);

		// The listener is optional. Without one, only the default DialogPreference behaviour
		// applies.
		if (onButtonClickListener != null)
		{
			onButtonClickListener.onButtonClicked(this, which);
		}
	}

	/**
	 * Interface that must be implemented by classes that wish to receive dialog button press notifications. It is
	 * analogous to {@link DialogInterface.OnClickListener}.
	 */
	public interface OnButtonClickListener
	{
		/**
		 * Called when a dialog button is clicked.
		 * 
		 * @param pref
		 *            The related Preference
		 * @param which
		 *            The button that was clicked (e.g. BUTTON1) or the position of the item clicked
		 */
		void onButtonClicked(Preference pref, int which);
	}
}
