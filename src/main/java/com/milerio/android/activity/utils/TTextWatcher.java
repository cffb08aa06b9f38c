package com.milerio.android.activity.utils;

import android.text.Editable;
import android.widget.TextView;

//############################################################################
/**
* Interface TTextWatcher mirrors the default TextWatcher and extends the
* callback notifications by a TextView paramter.
*/
//############################################################################
public interface TTextWatcher
//############################################################################
{
	//------------------------------------------------------------------------
    /**
     * Notifies this watcher that the text is about to be changed.
     *
     * @param view The view where this watcher is attached to.
     * @param s A CharSequence object that tells the original text being edited.
     * @param start An integer telling where the changes start
     * @param count An integer telling the number of characters about to be replaced
     * @param after An integer telling the length of the new text
     */
	//------------------------------------------------------------------------
    public void beforeTextChanged(TextView view, CharSequence s, int start, int count, int after);

	//------------------------------------------------------------------------
    /**
     * This method is called to notify editor that text was changed.
     *
     * @param view The view where this watcher is attached to.
     * @param s A CharSequence object that tells the text being edited.
     * @param start An integer telling where the new changes start
     * @param before An integer telling the number of characters replaced
     * @param count An integer telling the number of new characters inserted
     */
	//------------------------------------------------------------------------
    public void onTextChanged ( TextView view, CharSequence s, int start, int before, int count );

	//------------------------------------------------------------------------
    /**
     * Notifies this watcher that the Editable has been changed.
     *
     * @param view The view where this watcher is attached to.
     * @param source An Editable object that tells the input text field content.
     */
	//------------------------------------------------------------------------
    public void afterTextChanged ( TextView view, Editable source );
}
