package com.milerio.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.milerio.android.commons.R;

/**
 * Executes a task in a background thread. The task to be performed is passed as
 * parameter of the {@link #execute(int, com.milerio.android.activity.ActivityTaskManager.Task)} method
 * and is represented by an implementation of the {@link Task} interface.
 * 
 */
public class ActivityTaskManager {
	/**
	 * Specifies the methods a client must implement, so that an instance of
	 * {@link Runnable} can be executed in a background thread by the
	 * {@link ActivityTaskManager}.
	 * 
	 */
	public static interface Task extends Runnable {
		/**
		 * Abort the current task
		 *
		 * @return <code>true</code> iff the task was aborted successfully,
		 *         <code>false</code> otherwise
		 */
		boolean abort();

		/**
		 * {@link Task}'s may decide to support or not support "Abort". This method
		 * should be implemented to return <code>true</code> by those tasks which
		 * support "Abort".
		 *
		 * @return <code>true</code> iff the task supports "Abort",
		 *         <code>false</code> otherwise.
		 */
		boolean isAbortSupported();
	};

	/**
	 * Defines the interface a client must implement, to receive notifications
	 * about state changes on the background thread.
	 * 
	 */
	public static interface OnTaskStateListener {
		/**
		 * Task has just been started.
		 * 
		 * @param taskId
		 *            As passed in: {@link #execute(int, Task)}
		 * @param task
		 *            Task scheduled
		 */
		void onTaskStarted(int taskId, Task task);

		/**
		 * Task is still running. This callback can be used in rare situations
		 * like, onResume after onPause. Implementation is to be considered
		 * optional.
		 * 
		 * @param taskId
		 *            As passed in: {@link #execute(int, Task)}
		 * @param task
		 *            Task scheduled
		 */
		void onTaskRunning(int taskId, Task task);

		/**
		 * Task just finished executing.
		 * 
		 * @param taskId
		 *            As passed in: {@link #execute(int, Task)}
		 * @param task
		 *            Task scheduled
		 * @param cause
		 *            If not null, indicates an exception raised (could be an
		 *            Error also)
		 */
		void onTaskFinished(int taskId, Task task, Throwable cause);
	}

	/**
	 * Holds at most one task. thread is non-null only while the task runs. task stays set after
	 * the run until a listener has been told, so hasTask() can be true while isRunning() is false.
	 */
	private class TaskThread implements Runnable {
		private int taskId;
		private Task task;
		private Throwable cause;
		private Thread thread;

		public synchronized boolean start(int taskId, Task task) {
			boolean res;
			// A start is refused only while a thread exists. A finished but unreported task is
			// replaced by the next start.
			if (thread != null) {
				res = false;
			} else {
				this.task = task;
				this.taskId = taskId;
				this.thread = new Thread(this, "Task executor");
				thread.start();
				res = true;
			}
			return res;
		}

		public boolean hasTask() {
			return task != null;
		}

		public boolean isRunning() {
			return thread != null;
		}

		/**
		 * Any Throwable, Errors included, is caught and kept as cause. This way the finish is
		 * always reported and carries the failure.
		 */
		public void run() {
			cause = null;
			try {
				task.run();
			} catch (Throwable ex) {
				cause = ex;
			}
			// The thread is cleared before the finish is reported, so the manager already counts
			// as idle when the listener hears about it.
			synchronized (this) {
				thread = null;
				onThreadFinished();
			}
		}
	}

	private static ActivityTaskManager instance;
	private static TaskStateListenerHandler HANDLER = new TaskStateListenerHandler();

	/**
	 * Lazily created and shared by all callers, so there is a single task slot for everyone.
	 */
	public static ActivityTaskManager getInstance() {
		if (instance == null) {
			instance = new ActivityTaskManager();
		}
		return instance;
	}

	private TaskThread taskThread;

	private ActivityTaskManager() {
		this.taskThread = new TaskThread();
	}

	/**
	 * Reattaches the listener. A task still running gets onTaskRunning. A task that ended while no
	 * listener was attached is reported now.
	 */
	public void onActivityResume(OnTaskStateListener listener) {
		HANDLER.setTargetListener(listener);
		final Task task = taskThread.task;
		if (taskThread.isRunning()) {
			// keep your hand on running task
			HANDLER.onTaskRunning(this.taskThread.taskId, task);
		} else {
			// let others tasks know they are over
			onThreadFinished();
		}

	}

	public void onActivityPause() {
		// lose interest in future events
		HANDLER.setTargetListener(null);
	}

	/**
	 * Schedules a {@link Task} on a new thread. If another task is already
	 * running on the thread, the parameter task won't be scheduled and
	 * <code>false</code> is returned.
	 * 
	 * @param taskId
	 *            Identifier passed to
	 *            {@link OnTaskStateListener#onTaskStarted(int, Task)} or
	 *            {@link OnTaskStateListener#onTaskFinished(int, Task, Throwable)}
	 *            if task is started successfully
	 * @param task
	 *            Task to be executed on the thread
	 * @return <code>true</code> if the task was started on the thread,
	 *         <code>false</code> otherwise
	 */
	public boolean execute(int taskId, Runnable task) {
		// A null Runnable returns false and nothing is scheduled. Otherwise it is wrapped in a
		// task that never supports abort.
		return (task != null) && execute(taskId, new UndefinedTask(task));
	}

	/**
	 * Schedules a {@link Task} on a new thread. If another task is already
	 * running on the thread, the parameter task won't be scheduled and
	 * <code>false</code> is returned.
	 * 
	 * @param taskId
	 *            Identifier passed to
	 *            {@link OnTaskStateListener#onTaskStarted(int, Task)} or
	 *            {@link OnTaskStateListener#onTaskFinished(int, Task, Throwable)}
	 *            if task is started successfully
	 * @param task
	 *            Task to be executed on the thread
	 * @return <code>true</code> if the task was started on the thread,
	 *         <code>false</code> otherwise
	 */
	public boolean execute(int taskId, Task task) {
		// start execution if not yet running
		boolean res;
		// onTaskStarted is sent only when the thread really started.
		if (!this.taskThread.isRunning() && this.taskThread.start(taskId, task)) {
			HANDLER.onTaskStarted(taskId, task);
			res = true;
		} else {
			res = false;// can schedule one job
		}
		return res;
	}

	/**
	 * Reports the end of the task to the listener, if one is attached, and
	 * forgets the task afterwards.
	 */
	private void onThreadFinished() {
		// With no listener the task is kept and reported on the next onActivityResume. It is
		// cleared only after reporting, so each finish is delivered once.
		synchronized (taskThread) {
			if (HANDLER.hasTargetListener() && taskThread.task != null) {
				HANDLER.onTaskFinished(taskThread.taskId, taskThread.task, taskThread.cause);
				taskThread.task = null;
			}
		}
	}

	/**
	 * Evaluates and reports in the return value, if a task is currently running
	 * on the thread.
	 * 
	 * @return <code>true</code> if a task is currently running on the thread,
	 *         <code>false</code> otherwise
	 */
	public boolean hasTaskRunning() {
		return this.taskThread.isRunning();
	}

	/**
	 * Evaluates and reports in the return value if a next task is already
	 * scheduled.
	 * 
	 * @return <code>true</code> if a task is scheduled (running or not) on the
	 *         thread, <code>false</code> otherwise
	 */
	public boolean hasTaskScheduled() {
		return this.taskThread.hasTask();
	}

	// -------------------------------------------------------------------------
	/**
	 * Simple implementation of {@link Task} used for
	 * {@link #execute(int, Runnable)}.
	 * 
	 */
	public static class UndefinedTask implements Task {
		private Runnable core;

		public UndefinedTask() {
			this(null);
		}

		public UndefinedTask(Runnable core) {
			this.core = core;
		}

		@Override
		public void run() {
			// A null core makes the task a no-op.
			if (core != null)
				core.run();
		}

		@Override
		public boolean isAbortSupported() {
			return false;
		}

		@Override
		public boolean abort() {
			return false;
		}
	}

	/**
	 * Utility helper to show a {@link ProgressDialog} with at most 1 button: "Abort".
	 * 
	 * @param context
	 *            Owning context: Where to be shown.
	 * @param title
	 *            Dialog title
	 * @param message
	 *            Dialog's text line
	 * @param task
	 *            Task aborted on click of the "Abort" button, which is only
	 *            shown if the task supports "Abort"
	 * @return {@link ProgressDialog} created
	 */
	public static ProgressDialog showProgressDialog(Context context, String title, String message, final Task task) {
		final ProgressDialog res = new ProgressDialog(context);
		res.setIndeterminate(true);
		res.setCancelable(false);
		res.setTitle(title);
		res.setMessage(message);
		// The dialog cannot be cancelled by the user. Without abort support it stays open until
		// the caller dismisses it.
		if (task.isAbortSupported()) {
			res.setButton(DialogInterface.BUTTON2/* Cancel */, context.getString(R.string.commons_button_abort),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							task.abort();
						}
					});
		}
		res.show();
		return res;
	}
}
