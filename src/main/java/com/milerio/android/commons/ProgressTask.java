/*
 * Shows a progress dialog and runs a TaskCore on a new background thread, which show starts. The
 * outcome comes back through MyHandler: it dismisses the dialog, shows an alert with the message
 * of any exception the task threw, and then calls runPost in every case. The handler is created
 * with the object, so it belongs to the thread that constructs this object, and runPost runs on
 * that thread.
 */
package com.milerio.android.commons;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ProgressTask extends ProgressDialog implements Runnable {
  public interface TaskCore {
    void run() throws Exception;
    void runPost();
  }  
  
  private final MyHandler handler = new MyHandler();

  private TaskCore task;
  
  public ProgressTask(Context context, TaskCore task) {
    super(context);
    this.task = task;
  }

  public class MyHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      dismiss();
      
      Exception exception= (Exception) msg.obj;
      if(exception!=null) {
        Log.e("DADE", "Error ", exception);

        MessageBox.createAlert(getContext(), exception.getMessage()).show();
      }
      
      task.runPost();
    }  
  }
  
  public void setMessage(int resid) {
    super.setMessage(super.getContext().getString(resid));
  }

  @Override
  public void show() {
    super.show();

    Thread thread = new Thread(this);
    thread.start();
  }

  public void run() {
    Exception exception = null;
    
    // Performs the task
    try {
      task.run();
    }
    
    // Reports the task error
    catch(Exception ex) {
      exception = ex;
    }

    // Send the message to the handler
    Message msg = handler.obtainMessage();
    // A null obj tells the handler that the task finished without error, so no alert is shown.
    msg.obj = exception;
    msg.sendToTarget();
  }
}
