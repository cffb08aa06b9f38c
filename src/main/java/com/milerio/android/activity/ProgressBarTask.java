package com.milerio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.milerio.android.commons.R;

import java.util.HashMap;

/**
 * Runs tasks in background and shows their state in dialogs.
 */
public class ProgressBarTask {

	/** The singleton instance. */
	private static ProgressBarTask instance;

	/** The collection of started tasks. Contains task IDs as key. */
	private HashMap<Integer, MyTaskStatus> tasks;

	/** The ID for the last created task. Used to generate new task IDs. */
	private int lastTaskId;

	/** The context used to create the dialogs. */
	private Context context;

	/**
	 * Called by the tasks to communicate with the owner activity, e.g. update
	 * the progress.
	 */
	public interface TaskStatus {

		public int getTaskId();

		public void setProgress(int value);

		public void attachTo(Activity activity);

		public void detachFrom(Activity activity);

		boolean cancel(boolean mayInterruptIfRunning);
	}

	/**
	 * Task executed in background.
	 */
	public interface TaskCore {

		public String execute(TaskStatus taskStatus) throws Throwable;
	}

	/**
	 * The context of the latest call is used for all dialogs created afterwards.
	 */
	public static ProgressBarTask getInstance(Context context) {
		if (instance == null)
			instance = new ProgressBarTask(context);
		instance.context = context;
		return instance;
	}

	private ProgressBarTask(Context context) {
		tasks = new HashMap<Integer, MyTaskStatus>(1);
		lastTaskId = 0;
		this.context = context;
	}

	public MyTaskStatus executeTask(TaskCore taskCore, String msgTitle) {
		// Ids start at 1 and are never reused. Entries are never removed, so getTaskStatus also
		// finds finished tasks.
		MyTaskStatus task = new MyTaskStatus(++lastTaskId, msgTitle);
		tasks.put(lastTaskId, task);
		// AsyncTask.execute must be called on the main thread. It runs onPreExecute synchronously,
		// so dlg exists before this returns.
		task.execute(taskCore);
		return task;
	}

	public MyTaskStatus getTaskStatus(int taskId) {
		return tasks.get(taskId);
	}

	private class MyTaskStatus extends AsyncTask<TaskCore, Integer, String> implements TaskStatus,
			DialogInterface.OnClickListener {
		private int taskId;
		private String title;
		private Dialog dlg;

		public MyTaskStatus(int taskId, String msgTitle) {
			this.taskId = taskId;
			title = msgTitle;
		}

		@Override
		public int getTaskId() {
			return taskId;
		}

		@Override
		public void attachTo(Activity activity) {
			// Depends on onPreExecute having created dlg. The activity argument is not used.
			if (!dlg.isShowing())
				dlg.show();
		}

		@Override
		public void detachFrom(Activity activity) {
		}

		private Dialog createProgressDialog(String message) {
			// The cancel button has no listener: it only closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message)
					.setNeutralButton(R.string.commons_button_cancel, null);
			return builder.create();
		}

		private Dialog createFinishDialog(String message) {
			// Only the abort button closes this dialog; it cancels the task through onClick.
			ProgressDialog dlg = new ProgressDialog(context);

			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
					context.getString(R.string.commons_button_abort), this);
			dlg.setTitle(title);
			dlg.setMessage(message);

			return dlg;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// This interrupts the background thread. After cancel, AsyncTask calls onCancelled
			// instead of onPostExecute.
			super.cancel(true);
		}

		@Override
		protected void onPreExecute() {
			dlg = createFinishDialog("TODO....");
		}

		@Override
		protected String doInBackground(TaskCore... taskCore) {
			String message = null;
			try {
				message = taskCore[0].execute(this);
			} catch (Throwable ex) {
				// Failures are printed and their description becomes the result message.
				ex.printStackTrace();
				message = ex.toString();
			}
			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			// The first dialog is replaced by one showing the task's result message.
			dlg.dismiss();
			dlg = createProgressDialog(result);
			dlg.show();
		}

		@Override
		protected void onCancelled() {
			dlg.dismiss();
		}

		@Override
		public void setProgress(int progress) {
			// Can be called from the background thread inside TaskCore.execute.
			super.publishProgress(progress);
		}
	}
}
