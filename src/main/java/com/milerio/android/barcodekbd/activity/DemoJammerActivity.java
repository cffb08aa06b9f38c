/*
 * Shows a timed progress dialog, then one of two alert dialogs or none, and reports a Continue
 * choice by broadcast. onCreate reads the dialog choice, destination and wait time from saved
 * state or intent extras. onStart opens the progress dialog, whose worker thread sleeps for the
 * wait time and then, through the dialog's handler, shows the chosen alert. A button click either
 * broadcasts ACTION_RETURN_RESULT or passes the click to FullVersionInstaller, and the activity
 * finishes after any click.
 */
package com.milerio.android.barcodekbd.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.milerio.android.TApplication;
import com.milerio.android.activity.FullVersionInstaller;
import com.milerio.android.barcodekbd.R;

public class DemoJammerActivity extends Activity implements DialogInterface.OnClickListener {

	private static final int DLG_NONE = 0;
	private static final int DLG_DEMO_PROGRESS = 1;
	public static final int DLG_DEMO_BUY = 2;
	public static final int DLG_ARBOR_GLADIUS_5 = 3;

	public static final String PARAM_DIALOG_BOX = "PARAM_DIALOG";
	public static final String RETURN_RESULT = "RETURN_RESULT";
	
	public static final String PARAM_DESTINATION = "PARAM_DESTINATION";
	public static final String RETURN_DESTINATION = "RETURN_DESTINATION";

	public static final int DESTINATION_INVALID = -1;
	
	public static final int DEMO_WAIT_TIME = 5; // seconds
	public static final String PARAM_WAITTIME = "PARAM_WAITTIME";

	public static final int BUTTON_DEMO_CONTINUE = DialogInterface.BUTTON_POSITIVE;
	public static final int BUTTON_BUY_FULL = DialogInterface.BUTTON_NEUTRAL;
	public static final String ACTION_RETURN_RESULT = "ACTION_RETURN_RESULT";


	private int m_nDialogBoxToShow;
	private boolean m_bProgressStarted;
	private int m_nWaitTimeSec;
	private int m_nDestination;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset status
		this.resetProgressStarted();

		// Retrieve
		Bundle lBundle = savedInstanceState;
		// Saved state wins over the intent extras. Only the dialog id is saved, so after a restore
		// the destination and wait time fall back to DESTINATION_INVALID and DEMO_WAIT_TIME.
		if (lBundle == null) {
			Intent lIntent = this.getIntent();
			if(lIntent != null) {
				lBundle = lIntent.getExtras();
			}
		}

		// Extract dialog box
		int nBox;
		if (lBundle != null) {
			nBox = lBundle.getInt(PARAM_DIALOG_BOX, DLG_NONE);
			m_nDestination = lBundle.getInt(PARAM_DESTINATION, DESTINATION_INVALID);
			m_nWaitTimeSec = lBundle.getInt(PARAM_WAITTIME, DEMO_WAIT_TIME);
		}
		else {
			// With no bundle at all, the buy dialog follows the default 5-second wait.
			nBox = DLG_DEMO_BUY;
			m_nDestination = DESTINATION_INVALID;
			m_nWaitTimeSec = DEMO_WAIT_TIME;
		}
		
		// Check dialog box
		switch(nBox) {
		case DLG_NONE:
		case DLG_DEMO_BUY:
		case DLG_ARBOR_GLADIUS_5:
			m_nDialogBoxToShow = nBox;
			break;

		// An unknown id, including DLG_DEMO_PROGRESS (1), maps to DLG_NONE, for which
		// onCreateDialog builds no dialog.
		default:
			m_nDialogBoxToShow = DLG_NONE;
			break;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// This returns true here, but subclasses can override it. Only the progress task's runPost
		// shows the chosen dialog, so returning false means no dialog is opened from onStart.
		if(this.isProgressDialogBoxEnabled()) {
			this.showDialog(DLG_DEMO_PROGRESS);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(PARAM_DIALOG_BOX, m_nDialogBoxToShow);
	}
	
	protected boolean isProgressDialogBoxEnabled() {
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		// Assumes the application object is a TApplication; its title is used in every dialog.
		TApplication app = (TApplication) super.getApplication();
		switch (id) {
		default: break;

		case DLG_NONE: break;

		case DLG_DEMO_PROGRESS :
			// ProgressTask starts its worker thread when showDialog calls show().
			ProgressTask pd = new ProgressTask( this, new ProgressDemoTask(m_nWaitTimeSec));
			dlg = pd;
			pd.setTitle( this.getString(R.string.barcode_scanner_progress_title) );
			pd.setMessage( this.getString(R.string.barcode_scanner_progress_msg, app.getTitle()) );
			pd.setCancelable(false);
			// The started flag is set when the dialog is built and cleared again on every
			// onCreate.
			this.setProgressStarted();

			break;

		case DLG_DEMO_BUY:
			AlertDialog.Builder dlgBld = new AlertDialog.Builder(this);
			dlgBld.setTitle(app.getTitle())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.barcode_scanner_demo)
			.setCancelable(false)
			.setPositiveButton(R.string.barcode_scanner_demo_continue, this)
			.setNeutralButton(R.string.barcode_scanner_demo_buy, this);
			dlg = dlgBld.create();	
			break;

		case DLG_ARBOR_GLADIUS_5: {

			AlertDialog.Builder dlgBld2 = new AlertDialog.Builder(this);
			dlgBld2.setTitle(app.getTitle())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.barcode_scanner_arbor_gladius_5)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, this);
			dlg = dlgBld2.create();	
			break;
		}

		}

		return dlg;
	}	



	@Override
	public void onClick(DialogInterface dialog, int which) {
		// BUTTON_DEMO_CONTINUE is BUTTON_POSITIVE, so OK on the DLG_ARBOR_GLADIUS_5 dialog also
		// sends the continue broadcast.
		switch ( which ) {
		case BUTTON_DEMO_CONTINUE: this.onDemoAccepted(); break;
		case BUTTON_BUY_FULL: 	new FullVersionInstaller(this).onClick(dialog, which); break;
		}
		this.finish();
	}


	protected void onDemoAccepted() {
		DialogResultIntentFilter.sendBroadcast_OnContinue(this, BUTTON_DEMO_CONTINUE, m_nDestination);
	}

	protected boolean isProgressStarted() {
		return m_bProgressStarted;
	}
	protected void setProgressStarted() {
		m_bProgressStarted = true;
	}
	protected void resetProgressStarted() {
		m_bProgressStarted = false;
	}


	private class ProgressDemoTask implements ProgressTask.TaskCore
	{
		private int m_nWaitTimeSec;
		
		private ProgressDemoTask(int nWaitTimeSec) {
			m_nWaitTimeSec = nWaitTimeSec;
		}

		public void run() throws Exception {
			// Runs on the worker thread. The seconds are converted to milliseconds, e.g. 5 gives
			// 5000.
			Thread.sleep(m_nWaitTimeSec * 1000);
		}
		public void runPost() {
			// Runs on the handler's thread after the sleep, even if the sleep was interrupted.
			DemoJammerActivity.this.showDialog(m_nDialogBoxToShow);
		}
	}
	
	public static class DialogResultIntentFilter extends IntentFilter {
		public DialogResultIntentFilter() {
			super(ACTION_RETURN_RESULT);
		}
		
		public static void sendBroadcast_OnContinue(Context ctx, int nButtonId, int nDestination) {
			Intent intent = new Intent(ACTION_RETURN_RESULT);
			intent.putExtra(RETURN_RESULT, nButtonId);
			// When the destination is -1 the extra is left out, so receivers must check whether
			// RETURN_DESTINATION is present.
			if(nDestination != DESTINATION_INVALID) {
				intent.putExtra(RETURN_DESTINATION, nDestination);
			}
			ctx.sendBroadcast(intent);
		}
	}
	
}
