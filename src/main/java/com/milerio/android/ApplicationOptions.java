package com.milerio.android;

import android.content.Context;

import com.milerio.android.commons.R;

/**
 * Options of the application, set in its resources.
 */
public class ApplicationOptions {

	/**
	 * @return true if the about box is shown as an HTML page, false for the version dialog.
	 */
	public static boolean isAboutBoxHtml(Context ctx) {
		return ctx.getResources().getBoolean(R.bool.commons_aboutbox_as_html);
	}
}
