/*
 * A ProgressDialog that runs a TaskCore in the background. show() displays the dialog and starts a
 * new thread for TaskCore.run. When it ends, a message to the dialog's Handler dismisses the
 * dialog, shows an alert if run threw, and then calls runPost on the handler's thread.
 */
package com.milerio.android.barcodekbd.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ProgressTask extends ProgressDialog implements Runnable {

	/**
	 * The Handler binds to the looper of the thread that builds this object, so build it on the UI
	 * thread for runPost to touch views.
	 */
	private final MyHandler handler = new MyHandler();
	private TaskCore task;

	public interface TaskCore
	{
		 void run() throws Exception;
		 void runPost();
	}

	
	public ProgressTask(Context ctx,  TaskCore task) {
		super (ctx);

		this.task = task;
	}

	public void setMessage(int resId) {
		super.setMessage( super.getContext().getString(resId) );
	}

	@Override
	public void show() {

		super.show();
		// Each call to show() starts another thread that runs the same task.
		Thread t = new Thread(this);
		t.start();
	}


	@Override
	public void run() {

		Exception ex = null;	
		try { task.run(); } 
		catch (Exception e) {ex = e;}

		Message m = handler.obtainMessage();
		// A null obj means run finished without an exception.
		m.obj = ex;
		m.sendToTarget();

	}


	public class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			ProgressTask.this.dismiss();
			Exception ex = (Exception) msg.obj;
			if( ex != null ) {

				// Manage exception object
				Log.e("DADE", "Error ", ex);
				MessageBox.createAlert(
						ProgressTask.this.getContext(), 
						"Barcode Keyboard", 
						ex.getMessage(),
						null
				).show();
			}

			// runPost is called even after a failure, once the error alert has been shown.
			task.runPost();

		}
		
	}

}
