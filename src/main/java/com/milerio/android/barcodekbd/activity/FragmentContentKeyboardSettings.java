/*
 * Supplies the keyboard-settings wizard page as HTML with a single submit button. It intercepts
 * the URL that the button loads and opens the system input-method settings instead of navigating.
 */
package com.milerio.android.barcodekbd.activity;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.milerio.android.TApplication;
import com.milerio.android.activity.AbstractSetupWizardFragmentContent;
import com.milerio.android.barcodekbd.R;

public class FragmentContentKeyboardSettings extends AbstractSetupWizardFragmentContent {

	@Override
	public String getHTML() {
        // The style removes the tap highlight. Submitting the form sends a GET to
        // openKeyboardSettings with no fields, which is why the matched URL below ends in '?'.
        String html = "<html><head><style>*{-webkit-tap-highlight-color: rgba(255, 255, 255, 0); \n-webkit-tap-highlight-color: transparent;}</style></head><body style='color:#FFFFFF'>"
        		+ "<p style='font-size: 16px; font-weight:bold'>"+mParent.getActivity().getString(R.string.setup_wizard_kbd_settings_title)+"</p>"
        		+ "<p style='font-size: 14px'>"+mParent.getActivity().getString(R.string.setup_wizard_kbd_settings_message)+"</p>"
        		+ "<form action='openKeyboardSettings'> <input style='display: block;margin-right: auto;margin-left:auto;' type='submit' value='"+mParent.getActivity().getString(R.string.setup_wizard_kbd_settings_button)+"'/> </form></body></html>"; 
        return html;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url, TApplication app) {
		// Only an exact string match is handled here; every other URL goes to the base class.
		if (url.equals("file:///android_assets/openKeyboardSettings?")) {
			Intent intent = app.getIntentSettings(Settings.ACTION_INPUT_METHOD_SETTINGS);
			// NEW_TASK is needed because the intent is started from the application context, not
			// from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(intent);
	        return true;
	    } else {
			return super.shouldOverrideUrlLoading(view, url, app);
		}
	}
	
}
