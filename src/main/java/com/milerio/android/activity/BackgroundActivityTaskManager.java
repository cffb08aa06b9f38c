/*
 * Runs one Runnable at a time on an AsyncTask and shows dialogs from a UserInteraction: a progress
 * dialog while it runs, then a result dialog. The hosting activity must attach itself through
 * onActivityResume and detach through onActivityPause. While no activity is attached, no dialog is
 * shown and the result waits for the next resume. All execute overloads end in the UserInteraction
 * one.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.milerio.android.commons.R;

public class BackgroundActivityTaskManager {
	public static interface RunnableCancelable extends Runnable {
		boolean cancel();
	}

	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
		private int taskId;
		private Runnable task;
		private UserInteraction ui;

		MyAsyncTask(int taskId, Runnable userTask, UserInteraction ui) {
			this.taskId = taskId;
			this.task = userTask;
			this.ui = ui;
		}

		@Override
		protected void onPreExecute() {
			showDialog(true);
		}

		@Override
		protected void onPostExecute(Void time) {
			showDialog(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			task.run();
			return null;
		}
	}

	public static interface UserInteraction {
		Dialog createProgressDialog(Activity activity, int taskId);

		Dialog createResultDialog(Activity activity, int taskId, Runnable task);
	}

	private class SimpleUserInteraction implements UserInteraction {
		private String dlgTitle, dlgProgressMsg;
		private DialogInterface.OnDismissListener onDismissListener;

		SimpleUserInteraction(String dlgTitle, String dlgProgressMsg, DialogInterface.OnDismissListener onDismissListener) {
			this.dlgTitle = dlgTitle;
			this.dlgProgressMsg = dlgProgressMsg;
			this.onDismissListener = onDismissListener;
		}

		public Dialog createProgressDialog(Activity activity, int taskId) {
			final ProgressDialog pd = new ProgressDialog(activity);
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pd.setTitle(dlgTitle);
			pd.setMessage(dlgProgressMsg);
			return pd;
		}

		public Dialog createResultDialog(Activity activity, int taskId, Runnable task) {
			// The message is the Runnable's toString(), so that string is what reports the outcome
			// to the user.
			final Dialog res = new AlertDialog.Builder(activity).setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(dlgTitle).setMessage(task.toString())
					.setNegativeButton(R.string.commons_button_ok, null).create();
			if (onDismissListener != null) {
				res.setOnDismissListener(onDismissListener);
			}
			return res;
		}
	}

	private Activity activity;
	private MyAsyncTask task = null;
	private Dialog dialog = null;

	public boolean execute(int taskId, Runnable pTask, int dlgTitleId, int dlgProgressMsgId,
			DialogInterface.OnDismissListener onDismissListener) {
		// The titles are resolved through the attached activity, so this overload needs
		// onActivityResume to have run first.
		return execute(taskId, pTask, activity.getString(dlgTitleId), activity.getString(dlgProgressMsgId),
				onDismissListener);

	}

	public boolean execute(int taskId, Runnable pTask, String dlgTitle, String dlgProgressMsg,
			DialogInterface.OnDismissListener onDismissListener) {
		return execute(taskId, pTask, new SimpleUserInteraction(dlgTitle, dlgProgressMsg, onDismissListener));
	}

	public boolean execute(int taskId, Runnable pTask, UserInteraction ui) {
		boolean res = false;
		// A new task starts only when none is stored or the stored one has finished. Otherwise
		// false is returned and pTask never runs.
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			task = new MyAsyncTask(taskId, pTask, ui);
			task.execute();
			res = true;
		}
		return res;
	}

	public boolean cancel() {
		boolean res = false;
		if (task != null) {
			RunnableCancelable rc = null;
			if (task.task instanceof RunnableCancelable) {
				rc = (RunnableCancelable) task.task;
			}
			// Cancellation goes to the Runnable itself, and only while the AsyncTask runs. The
			// AsyncTask keeps going, so onPostExecute still shows the result dialog.
			if (rc != null && task.getStatus() == AsyncTask.Status.RUNNING) {
				rc.cancel();
				res = true;
			}
		}
		return res;
	}

	public void onActivityResume(Activity activity) {
		this.activity = activity;
		if (task != null) {
			// A running task gets a fresh progress dialog. A finished one whose result was missed
			// while paused gets its result dialog now.
			showDialog(task.getStatus() == AsyncTask.Status.RUNNING);
		}
	}

	public void onActivityPause(Activity activity) {
		// The dialog belongs to the leaving activity, so it is dismissed here. The next resume
		// rebuilds one from the task's status.
		this.activity = null;
		if (dialog != null)
			dialog.dismiss();
		dialog = null; // always null out the dialog
	}

	private boolean showDialog(boolean wait) {
		boolean res;
		// With no activity attached the task is kept, so onActivityResume can show its result
		// later.
		if (activity == null) {
			res = false;
		} else {
			// kill current
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// create
			if (wait) {
				dialog = task.ui.createProgressDialog(activity, task.taskId);
			} else {
				dialog = task.ui.createResultDialog(activity, task.taskId, task.task);
				// Clearing the task means its result is shown once and a later resume shows
				// nothing.
				task = null; // all set
			}
			// show
			dialog.show();
			res = true;
		}
		return res;
	}
}
