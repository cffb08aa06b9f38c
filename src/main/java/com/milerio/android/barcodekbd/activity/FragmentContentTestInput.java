/*
 * Supplies the activation wizard page: HTML instructions plus a native EditText added under them,
 * where the user can try the keyboard. When the page becomes visible, the field takes focus and
 * the soft keyboard is forced open; when it is hidden, focus is cleared and the keyboard is
 * closed. setupCustomUI must run before onVisibilityChanged, because it creates mEditText.
 */
package com.milerio.android.barcodekbd.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.milerio.android.activity.AbstractSetupWizardFragmentContent;
import com.milerio.android.barcodekbd.R;

public class FragmentContentTestInput extends AbstractSetupWizardFragmentContent {

	private EditText mEditText;

	@Override
	public String getHTML() {
        String html = "<html><body style='color:#FFFFFF'>"
        		+ "<p style='font-size: 16px; font-weight:bold'>"+mParent.getActivity().getString(R.string.setup_wizard_kbd_activate_title)+"</p>"
        		+ "<p style='font-size: 14px'>"+mParent.getActivity().getString(R.string.setup_wizard_kbd_activate_message_long_click)+"</p></body></html>";
		return html;
	}
	
	@Override
	public void setupCustomUI(LinearLayout container) {
		// add input field
		mEditText = new EditText(mParent.getActivity());
		container.addView(mEditText);
	}
	
    @Override
	public void onVisibilityChanged(boolean isFragmentVisible) {
    	super.onVisibilityChanged(isFragmentVisible);

    	if (isFragmentVisible) {
    		// request focus and show keyboard
    		if(mEditText.requestFocus()) {
    			InputMethodManager imm = (InputMethodManager) mParent.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			// toggleSoftInput flips the current state rather than always opening, so the hide
    			// branch below keeps the show and hide calls paired.
    			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    		}
		} else {
			// hide keyboard and clear focus
			mEditText.clearFocus();
			InputMethodManager imm = (InputMethodManager) mParent.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    	// Hiding is keyed to the field's window token, so it applies to the window that holds
	    	// the field.
	    	imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
    }
}
