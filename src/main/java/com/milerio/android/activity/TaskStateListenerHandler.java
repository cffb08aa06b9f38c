package com.milerio.android.activity;

import android.os.Handler;
import android.os.Message;

import com.milerio.android.activity.ActivityTaskManager.OnTaskStateListener;
import com.milerio.android.activity.ActivityTaskManager.Task;

/**
 * <p>
 * A {@link Handler} that implements the {@link OnTaskStateListener} interface and delivers the {@link OnTaskStateListener} methods to a target listener on the handler's thread.
 * </p>
 * 
 */
public class TaskStateListenerHandler extends Handler implements OnTaskStateListener
{

	/** The target listener */
	private OnTaskStateListener targetListener;

	/**
	 * Sets the target listener to forward the handleMessage calls
	 * 
	 * @param targetListener
	 *            the target {@link OnTaskStateListener}
	 */
	public void setTargetListener(OnTaskStateListener targetListener)
	{
		this.targetListener = targetListener;
	}

	/**
	 * @return true if a target listener implementation is set
	 */
	public boolean hasTargetListener()
	{
		return targetListener != null;
	}

	/**
	 * Asynchronously put the information on the queue
	 */
	@Override
	public void onTaskStarted(int taskId, Task task)
	{
		// The what codes 0, 1 and 2 must match the cases in handleMessage. taskId travels in arg1,
		// and arg2 is unused.
		super.obtainMessage(0, taskId, 0, task).sendToTarget();
	}

	/**
	 * Asynchronously put the information on the queue
	 */
	@Override
	public void onTaskRunning(int taskId, Task task)
	{
		super.obtainMessage(1, taskId, 0, task).sendToTarget();
	}

	/**
	 * Asynchronously put the information on the queue
	 */
	@Override
	public void onTaskFinished(int taskId, Task task, Throwable e)
	{
		// On failure obj carries the throwable instead of the task, so the receiver gets a null
		// task.
		super.obtainMessage(2, taskId, 0, e == null ? task : e).sendToTarget();
	}

	/**
	 * When receiving a message, forward it to the target listener in the correct thread.
	 */
	@Override
	public void handleMessage(Message message)
	{
		// The listener is read once, so a concurrent setTargetListener cannot change it between
		// check and call. Messages that arrive while no target is set are dropped.
		final OnTaskStateListener listener = this.targetListener;
		if (listener != null)
		{
			final int taskId = message.arg1;
			switch (message.what)
			{
				case 0:
					listener.onTaskStarted(taskId, (Task) message.obj);
					break;
				case 1:
					listener.onTaskRunning(taskId, (Task) message.obj);
					break;
				case 2:
					// instanceof tells success from failure. A null obj falls to the else branch
					// and reports null for both task and throwable.
					if (message.obj instanceof Task)
					{
						listener.onTaskFinished(taskId, (Task) message.obj, null);
					}
					else
					{
						listener.onTaskFinished(taskId, null, (Throwable) message.obj);
					}
					break;
			}
		}
	}
}
