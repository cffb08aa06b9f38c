/*
 * Static factories that build AlertDialogs without showing them: the caller must call show().
 * Every variant is cancelable, and buttons given a null listener simply dismiss the dialog.
 */
package com.milerio.android.barcodekbd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

public class MessageBox {
	public static AlertDialog createAlert(Activity activity, String title, String message, boolean exitOnClick) {
		OnClickListener ocl = null;
		if (exitOnClick) {
			// The anonymous listener gets the activity through init(), which returns the listener
			// itself so it can be chained. When exitOnClick is false, the OK button has no
			// listener and only dismisses.
			ocl = new OnClickListener() {
				private Activity activity;
				public void onClick(DialogInterface dialog, int which) {
					this.activity.finish();
				}
				private OnClickListener init(Activity activity) {
					this.activity = activity;
					return this;
				}
			}.init(activity);
		}
		return MessageBox.createAlert(activity, null, message, ocl);
	}	
	
	/**
	 * The OK button runs onClickOk, if one is given, and the dialog is then dismissed.
	 */
	public static AlertDialog createAlert(Context ctx, String title, String message, OnClickListener onClickOk) {

		AlertDialog dlg = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(message)
				.setCancelable(true)      		      
				.setPositiveButton(android.R.string.ok, onClickOk)
				.create();
		return dlg;
	}

	public static AlertDialog createInfo(Context ctx, String title, String message) {

		AlertDialog dlg = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(message)
				.setCancelable(true)      		      
				.setPositiveButton(android.R.string.ok, null)
				.create();
		return dlg;
	} 	  	

	/**
	 * Both buttons dismiss the dialog after their listener runs. Back also cancels it without
	 * calling either listener.
	 */
	public static AlertDialog createConfirm(Context ctx, String title, String message, OnClickListener onClickOk, OnClickListener onClickCancel) {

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

	/**
	 * resArray is an array resource id. Tapping an item calls onItemClick with that item's index
	 * as which, then closes the list.
	 */
	public static AlertDialog createList(Context ctx, String title, int resArray, OnClickListener onItemClick) {

		AlertDialog dlg = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setItems(resArray, onItemClick)
				.setCancelable(true)
				.create();
		return dlg;
	}   

	/**
	 * idxSelected preselects an entry. Tapping an item reports its index but does not close the
	 * dialog; only Cancel or Back do.
	 */
	public static AlertDialog createSingleChoice(Context ctx, String title, int resArray, int idxSelected, OnClickListener onItemClick) {

		AlertDialog dlg = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setSingleChoiceItems(resArray, idxSelected, onItemClick)
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(true)
				.create();
		return dlg;
	}

	/**
	 * The custom view appears below the message, between it and the OK and Cancel buttons.
	 */
	public static AlertDialog createComplexAlert(Context ctx, String title, String message, View view,
			OnClickListener onClickOk, OnClickListener onClickCancel) {

		AlertDialog dlg = new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(true)
				.setMessage(message)
				.setView(view)
				.setPositiveButton(android.R.string.ok, onClickOk)
				.setNegativeButton(android.R.string.cancel, onClickCancel)
				.create();
		return dlg;
	}
}
