/*
 * Supplies the wizard's welcome page as an HTML string: a title and a message from string
 * resources over a background image from the app assets.
 */
package com.milerio.android.barcodekbd.activity;

import com.milerio.android.activity.AbstractSetupWizardFragmentContent;
import com.milerio.android.barcodekbd.R;

public class FragmentContentIntroScreen extends AbstractSetupWizardFragmentContent {

	@Override
	public String getHTML() {
        // Needs mParent to be attached to an activity, because the strings come from
        // getActivity().
        String html = "<html><body style='color:#FFFFFF' background='file:///android_asset/images/background.jpg'>"
        		+ "<p style='font-size: 16px; font-weight:bold'>"+mParent.getActivity().getString(R.string.setup_wizard_wellcome_title)+"</p>"
        		+ "<p style='font-size: 14px'>"+mParent.getActivity().getString(R.string.setup_wizard_wellcome_message)+"</p></form></body></html>";
		return html;
	}
	
}
