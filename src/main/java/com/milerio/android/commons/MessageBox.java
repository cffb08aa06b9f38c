/*
 * Static helpers that build alert, info, confirmation, custom-view and popup dialogs, all titled
 * with the application name. The helpers only create the dialogs; callers must show them. The
 * title is worked out once from the package name and cached for the process, and the shorter
 * overloads pass it to the full ones.
 */
package com.milerio.android.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.milerio.datareader.android.getblue.R;

public class MessageBox
{
	/**
	 * Cached after the first getTitle call, so the first context decides the title for every later
	 * dialog.
	 */
	private static String title = null;

	public static String getTitle(Context ctx)
	{
		if(title!=null) return title;

		// A package name ending in ".demo", such as "x.y.demo", gives the demo name; any other
		// package gives the full name.
		title = ctx.getString(
			ctx.getPackageName().endsWith(".demo")
			? R.string.application_name_demo
			: R.string.application_name_full
		);
		return title;
	}
	

	// **********************************************************************************************
	public static AlertDialog createAlert(Context ctx, String message)
	{
		return createAlert(ctx, getTitle(ctx), message, null);
	}

	public static AlertDialog createAlert(Activity activity, String message, boolean finishActivityOnOk)
	{
		DialogInterface.OnClickListener onClickOk = null;
		
		// The anonymous listener keeps the activity through init, so only an OK click finishes it;
		// with false, OK just closes the dialog.
		if(finishActivityOnOk) onClickOk = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) { activity.finish(); }
			
			private DialogInterface.OnClickListener init(Activity activity) 
			{ 
				this.activity = activity;
				return this;
			}
			
			private Activity activity;
			
		}.init(activity);
		
		return createAlert(activity, getTitle(activity), message, onClickOk);
	}
	
	public static AlertDialog createAlert(Context ctx, String message, DialogInterface.OnClickListener onClickOk)
	{
		return createAlert(ctx, getTitle(ctx), message, onClickOk);
	}

	/**
	 * The full alert form uses the alert icon and one OK button; a null listener makes OK just
	 * close the dialog.
	 */
	public static AlertDialog createAlert(Context ctx, String title, String message, DialogInterface.OnClickListener onClickOk)
	{
		AlertDialog dlg = new AlertDialog.Builder(ctx)
      	.setTitle(title)
      	.setIcon(android.R.drawable.ic_dialog_alert)
      	.setMessage(message)
      	.setCancelable(true)
          .setPositiveButton(android.R.string.ok, onClickOk)
      	.create();
		return dlg;
	}

	// **********************************************************************************************
	public static AlertDialog createInfo(Context ctx, String message)
	{
		return createInfo(ctx, getTitle(ctx), message);
	}

	/**
	 * Uses the info icon and an OK button with no callback, for messages that need no answer.
	 */
	public static AlertDialog createInfo(Context ctx, String title, String message)
	{
		AlertDialog dlg = new AlertDialog.Builder(ctx)
        	.setTitle(title)
        	.setIcon(android.R.drawable.ic_dialog_info)
        	.setMessage(message)
        	.setCancelable(true)
        	.setPositiveButton(android.R.string.ok, null)
        	.create();
		return dlg;
	}

	// **********************************************************************************************
	public static AlertDialog createConfirm(Context ctx, String message, DialogInterface.OnClickListener onClickOk, DialogInterface.OnClickListener onClickCancel)
	{
		return createConfirm(ctx, getTitle(ctx), message, onClickOk, onClickCancel);
	}

	/**
	 * OK and Cancel each call their own listener; tapping back cancels the dialog without calling
	 * either one.
	 */
	public static AlertDialog createConfirm(Context ctx, String title, String message, DialogInterface.OnClickListener onClickOk, DialogInterface.OnClickListener onClickCancel)
	{
		AlertDialog dlg = new AlertDialog.Builder(ctx)
	    	.setTitle(title)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	    	.setMessage(message)
	    	.setCancelable(true)
	        .setPositiveButton(android.R.string.ok, onClickOk)
	        .setNegativeButton(android.R.string.cancel, onClickCancel)
	    	.create();
		return dlg;
	}

	// **********************************************************************************************
	public static AlertDialog createComplexAlert(Context ctx, String message, View customView, DialogInterface.OnClickListener onClickOk, DialogInterface.OnClickListener onClickCancel)
	{
		// Has no icon; the custom view is shown below the message, so the caller can read its
		// inputs in onClickOk.
		AlertDialog dlg = new AlertDialog.Builder(ctx)
	    	.setTitle(getTitle(ctx))
	    	.setCancelable(true)
	    	.setMessage(message)
	    	.setView(customView)
	        .setPositiveButton(android.R.string.ok, onClickOk)
	        .setNegativeButton(android.R.string.cancel, onClickCancel)
	    	.create();
		return dlg;
	}

	// **********************************************************************************************
	public static Dialog createPopup(Context ctx, int iLayoutResId, int iButtonResId)
	{
		final Dialog dlg = new Dialog(ctx);
		dlg.setTitle(getTitle(ctx));
		dlg.setContentView(iLayoutResId);
		// The popup also closes on a touch outside it or on back, not only from the button.
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		
		Button btOk = (Button) dlg.findViewById(iButtonResId);
		btOk.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) { dlg.dismiss(); }

			private View.OnClickListener init(Dialog dlg) 
			{ 
				this.dlg = dlg; 
				return this; 
			}

			private Dialog dlg; 
			
		}.init(dlg));

		return dlg;
	}
	// **********************************************************************************************
}
