/*
 * Defines an HTML setup wizard with three pages in fixed order: intro, keyboard settings, then
 * test input.
 */
package com.milerio.android.barcodekbd.activity;

import com.milerio.android.activity.AbstractSetupWizardFragmentContent;
import com.milerio.android.activity.AbstractSetupWizardHTML;
import com.milerio.android.barcodekbd.R;

public class FragmentSetupWizard extends AbstractSetupWizardHTML {
	
	@Override
	protected int getIconId() {
		return R.drawable.icon;
	}

	@Override
	protected AbstractSetupWizardFragmentContent getFragmentContent(int iStep) {
		AbstractSetupWizardFragmentContent result = null; 
		// Steps outside 0 to 2 return null, so the count below must match these cases.
		switch(iStep) {
		case 0:
			result = new FragmentContentIntroScreen();
			break;
		case 1:
			result = new FragmentContentKeyboardSettings();
			break;
		case 2:
			result = new FragmentContentTestInput();
			break;
		}
		
		return result;
	}

	@Override
	protected int getFragmentContentCount() {
		return 3;
	}
}
