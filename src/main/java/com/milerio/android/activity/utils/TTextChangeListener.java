package com.milerio.android.activity.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

//############################################################################
/**
* Class TTextChangeListener implements the {@link TextWatcher} extended
* by a TextView parameter and forwards the event to a registered handler
* of the interface {@link TTextWatcher}.
*/
//############################################################################
public class TTextChangeListener implements TextWatcher {
	//========================================================================
	//= Members and Constants                                                 =
	//========================================================================

	// Registered properties
	private TextView    m_viewInput;    /**< The view component, where the
											 text change occured */
	private TTextWatcher m_watcher; /**< The implementation of the
											 {@link TTextWatcher} interface,
											 where the notification has to
											 be send to */

	//========================================================================
	//= Constructors and Destructors                                          =
	//========================================================================

	// Public TTextChangeListener constructor
	//------------------------------------------------------------------------
	public TTextChangeListener (TextView viewInput, TTextWatcher watcher )
	//------------------------------------------------------------------------
	{
		// Save members
		m_viewInput = viewInput;
		// watcher must not be null, since every callback calls it without a check. viewInput is
		// passed on unchanged, which lets one TTextWatcher serve several views and tell them
		// apart.
		m_watcher = watcher;
	}

	//========================================================================
	//= Method Implementations (TextWatcher)                                  =
	//========================================================================

	//------------------------------------------------------------------------
    /**
     * Forwards the notification that the text is about to be changed.
     */
	//------------------------------------------------------------------------
    @Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	//------------------------------------------------------------------------
    {
    	// The TextView goes first, followed by the TextWatcher arguments unchanged.
    	m_watcher.beforeTextChanged(m_viewInput, s, start, count, after);
    }

	//------------------------------------------------------------------------
    /**
     * Forwards the notification that the text was changed.
     */
	//------------------------------------------------------------------------
    @Override
	public void onTextChanged ( CharSequence s, int start, int before, int count )
	//------------------------------------------------------------------------
    {
    	m_watcher.onTextChanged(m_viewInput, s, start, before, count);
    }

	//------------------------------------------------------------------------
    /**
     * Forwards the notification that the Editable has been changed.
     */
	//------------------------------------------------------------------------
    @Override
	public void afterTextChanged ( Editable source )
	//------------------------------------------------------------------------
    {
    	// source is the Editable the view is editing. Changing it here triggers these callbacks
    	// again.
    	m_watcher.afterTextChanged(m_viewInput, source);
    }
};
