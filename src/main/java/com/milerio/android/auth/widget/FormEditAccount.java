package com.milerio.android.auth.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerio.android.auth.R;

//############################################################################
/**
* Class FormEditAccount is a compound control showing an account button
* inflated from a layout resource.
*/
//############################################################################
public class FormEditAccount extends LinearLayout
{
	//========================================================================
	//= Constructors and Destructors                                          =
	//========================================================================

	//------------------------------------------------------------------------
	public FormEditAccount(Context context)
	//------------------------------------------------------------------------
	{
		// Call super class constructor
		super(context);

		// Init view from resources
		init(context, null);
	}

	//------------------------------------------------------------------------
	public FormEditAccount(Context context, AttributeSet attrs)
	//------------------------------------------------------------------------
	{
		// Call super class constructor
		super(context, attrs);

		// Init view from resources
		init(context, attrs);
	}

	//------------------------------------------------------------------------
	public FormEditAccount(Context context, AttributeSet attrs, int defStyle)
	//------------------------------------------------------------------------
	{
		// Call super class constructor
		super(context, attrs, defStyle);

		// Init view from resources
		init(context, attrs);
	}

	//========================================================================
	//= Methods                                                               =
	//========================================================================

	//------------------------------------------------------------------------
	/**
	* Initialize the control.
	* 
	* @param context Application context
	* @param attrs The Attributes defined in the layout XML for the control
	*/
	//------------------------------------------------------------------------
	private void init(Context context, AttributeSet attrs)
	//------------------------------------------------------------------------
	{
		// Inflate view from resources
		inflate(context, R.layout.widget_edit_account, this);

		// Get controls
		btnAccount = (TextView)findViewById(R.id.edit_account_button);
	}

	//------------------------------------------------------------------------
	/**
	* Get the control.
	* 
	* @return TextView The button control
	*/
	//------------------------------------------------------------------------
	public TextView getControl()
	//------------------------------------------------------------------------
	{
		// btnAccount is set by init from the inflated layout. It is null if widget_edit_account
		// has no edit_account_button.
		return btnAccount;
	}
	
	//------------------------------------------------------------------------
	/**
	* Set the button text.
	* 
	* @param text The text to be displayed in the button
	*/
	//------------------------------------------------------------------------
	public void setText(String text)
	//------------------------------------------------------------------------
	{
		// Only the inner button's text changes; the layout holds no text of its own.
		btnAccount.setText(text);
	}
	
	//------------------------------------------------------------------------
	/**
	* Get the button text.
	* 
	* @return CharSequence The text displayed in the button
	*/
	//------------------------------------------------------------------------
	public CharSequence getText()
	//------------------------------------------------------------------------
	{
		// Returns the button's current text, which may be a styled CharSequence rather than the
		// String given to setText.
		return btnAccount.getText();
	}

	//------------------------------------------------------------------------
	/**
	* Set the button click event listener.
	* 
	* @param l The listener to be notified
	*/
	//------------------------------------------------------------------------
	public void setOnClickListener(View.OnClickListener l)
	//------------------------------------------------------------------------
	{
		// This overrides View.setOnClickListener, so the listener goes to the inner button, not to
		// this LinearLayout. Clicks on the layout outside the button are not reported, and the
		// View passed to onClick is the button.
		btnAccount.setOnClickListener(l);
	}
	
	//========================================================================
	//= Members                                                               =
	//========================================================================

	// Controls
	TextView btnAccount;
	
}
