package com.milerio.android.activity.utils;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;

public class GuiUtils {

	/**
	 * enable/disable a menu item with icon (using alpha value to change the image)
	 * 
	 * @param item the menu item, null is ignored
	 * @param bEnabled true if to enable the menu item and enable the icon too.
	 */
	public static void setMenuItemWithIconEnabled(MenuItem item, boolean bEnabled) {

		if (item == null) {
			return;
		}
		final Drawable d = item.getIcon();
		if (d != null) {
			// 255 is fully opaque. 64 is about a quarter, which dims the icon.
			d.mutate().setAlpha(bEnabled ? 255 : 64);
		}
		item.setEnabled(bEnabled);
	}

	public static void setControlEnabled(View view, boolean bEnabled) {
		if (view == null) {
			return;
		}
		// 0.25 matches the roughly quarter alpha used for disabled menu icons.
		view.setAlpha(bEnabled ? 1.0f : 0.25f);
		view.setEnabled(bEnabled);
	}
}
