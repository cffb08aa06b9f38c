/*
 * Dialog button listener that opens a URI, read from a string resource, with an ACTION_VIEW
 * intent; the button index is ignored, so any button wired to it does this.
 */
package com.milerio.android.commons;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class FullVersionInstaller implements DialogInterface.OnClickListener
{
	/**
	 * Kept so that startActivity can run from the click callback, after construction.
	 */
	private Context ctx;
	private Uri marketUri;

	public FullVersionInstaller(Context ctx, int resIdMarketUri)
	{
		this.ctx = ctx;
		marketUri = Uri.parse(ctx.getString(resIdMarketUri));
	}
	
	public void onClick(DialogInterface dialogInterface, int which)
	{
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        ctx.startActivity(marketIntent);
	}
}
