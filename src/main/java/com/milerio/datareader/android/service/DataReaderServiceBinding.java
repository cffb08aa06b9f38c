package com.milerio.datareader.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.milerio.datareader.DatasourceException;

/**
 * DataReaderService connection.
 * 
 * This class represent a connected DataReaderService.
 */
public class DataReaderServiceBinding implements ServiceConnection {
	/* 1) Android stuff */
	private Context ctx;						// the Context 
	private IBinder binder;						// the binder onto the remote DataReaderService
	private IDataReaderService service;			// the reference to the remote DataReaderService

	/* 2) Listener to be notified */
	private ServiceConnection sc;				// the internal listener of the ServiceConnection
	private ComponentName component;			// the started service component
		
	/* 3) Logging stuff */
	private static final String TASK_LOG="TEC-IT GetBlue Service";
	
	/**
	 * Creates a new DataReader service binding.
	 * @param ctx	the Context of application/activities that uses this service
	 * @param intentService the intent for identifying the service
	 * @param drlistener	the listener for getting events from DataReader service
	 * @param sc	the listener for getting events from binding
	 * @throws Exception	if the service isn't present or can't be bound
     */
	public DataReaderServiceBinding(Context ctx, Intent intentService, DataReaderService.Listener drlistener, ServiceConnection sc) throws Exception {
		/* 1) Initialize the attributes */
		this.ctx=ctx;
		this.sc=sc;
		// A wrapper is made only for a non-null listener; it is registered once the connection is
		// established.
		this.callback=drlistener==null?null:new MyDataReaderServiceCallback(drlistener);
		this.binder=null;
		this.service=null;
		
		/* 2) Check if the service is present */
		ComponentName cn=ctx.startService(intentService);
		// startService returns null when no service matches the intent. Starting it first keeps it
		// running beyond this binding.
		if (cn==null)
			throw new Exception("Service doesn't exist!");
		this.component=cn;
		
		/* 3) Binding */
		boolean res=ctx.bindService(intentService, this, Context.BIND_AUTO_CREATE);
		// Binding is asynchronous: service stays null until onServiceConnected, so calls made
		// before then log and return their default result.
		if (!res)
			throw new Exception("Error while registering service");

		Log.i(TASK_LOG, "Service binded");
	}
	
	/**
	 * Returns whether this binding is active.
	 * @return	true if the binding is active.
	 */
	public boolean isActive() {
		return this.binder!=null && this.binder.isBinderAlive();
	}
	
	/** 
	 * Closes this binding (and stop the service if requested)
	 * @param stopService	true if the service has to be stopped
	 * @return	true if a service was bound
	 */
	public boolean close(boolean stopService) {
		/* 1) Close all connections */
		boolean res=true;
		// Returns false when no connection is established, for example before
		// onServiceConnected or after a disconnect; the pending binding is still released.
		if (this.service==null) {
			res=false;
			try {
				this.ctx.unbindService(this);
			} catch (IllegalArgumentException e) {
				Log.i(TASK_LOG, "Service not bound");
			}
		} else {
			if (stopService) {
				Log.i(TASK_LOG, "Close all connections");

				// Datasources are closed in hard mode before dispose(), because closing them needs
				// the service reference that dispose() clears.
				DatasourceTO[] infos=getRegistered();
				for (int i=0; infos!=null && i<infos.length; i++)
					this.close(infos[i], true);
			}
			 
			/* 2) Stop the service */
			this.dispose();
			
			Log.i(TASK_LOG, "Service unbinded");
			this.ctx.unbindService(this);
			
			/* 3) Close the service */
			if (stopService) {
				// Stopping uses an explicit intent for the component started by the constructor.
				Intent could = new Intent().setComponent(this.component);
				this.ctx.stopService(could);
				Log.i(TASK_LOG, "Service stopped");
			}
		}
		
		return res;
	}
	
	/**
	 * Releases the service (no more usable after this call!)
	 */
	public void dispose() {
		// Unregisters the callback while the service is still reachable. Afterwards every remote
		// call logs "No service instance" and returns its default.
		if (this.service!=null && this.callback!=null)
			try {
				this.service.unregisterCallback(this.callback);
			} catch (RemoteException e) {
				Log.e(TASK_LOG, "UnregisterCallback ", e);
			}
		this.service=null;
		this.binder=null;
	}

	public void onServiceConnected(ComponentName className, IBinder binder) {
		Log.i(TASK_LOG, "Service connected");
		
		/* 1) Assign attributes */
		this.binder = binder;
		this.service = IDataReaderService.Stub.asInterface(this.binder);
		
		/* 2) Register the callback */
		try {
			// A failed registration is logged; the inner listener is still notified of the
			// connection.
			if (this.callback!=null)
				this.service.registerCallback(this.callback);
		} catch (RemoteException e) {
			Log.e(TASK_LOG, "RegisterCallback ", e);
		}
		
		/* 3) Pass the event to the inner listener */
		if (this.sc!=null)
			this.sc.onServiceConnected(className, binder);
	}

	/**
	 * The inner listener is told first, then the references are dropped; the unregister attempt in
	 * dispose() may fail and is only logged.
	 */
	public void onServiceDisconnected(ComponentName className) {
		/* 1) Pass the event to the inner listener */
		if (this.sc!=null)
			this.sc.onServiceDisconnected(className);
		Log.i(TASK_LOG, "Service crashed or killed");
		
		/* 2) Remove the binding */
		this.dispose();
	}

	/**
	 * Each remote call follows the same rule: no service gives a log entry and the default result,
	 * and any Throwable is caught and logged.
	 */
	public DatasourceTO[] getRegistered() {
		DatasourceTO[] res=null;
		if (this.service==null)
			Log.e(TASK_LOG, "No service instance");
		else
			try {
				res=this.service.get();
			} catch (Throwable e) {
				Log.e(TASK_LOG, "Error in retrieving registered datasources", e);
				}
		return res;
	}

	public DatasourceTO register(DatasourceTO datasourceTO, DataReaderConfigurationTO readerConfigTO) {
		DatasourceTO res=null;  
		if (this.service==null)
			Log.e(TASK_LOG, "No service instance");
		else
			try {
				long id=this.service.create(datasourceTO, readerConfigTO);
				// A negative id from the service means failure and gives null. On success the
				// passed object itself gets the id and is returned.
				if (id>=0) {
					res=datasourceTO;
					res.setId(id);
				}
			} catch (Throwable e) {
				Log.e(TASK_LOG, "Error in registering datasource", e);
				}
		return res;
	}

	public boolean open(DatasourceTO datasourceTO) {
		boolean res=false;
		if (this.service==null)
			Log.e(TASK_LOG, "No service instance");
		else
			try {
				res=this.service.open(datasourceTO.getId());
			} catch (Throwable e) {
				Log.e(TASK_LOG, "Error in opening datasource", e);
				}
		return res;
	}

	public boolean sendData(DatasourceTO datasourceTO, byte[] buffer, int offset, int length) {
		boolean res=false;
		if (this.service==null)
			Log.e(TASK_LOG, "No service instance");
		else
			try {
				res=this.service.send(datasourceTO.getId(), buffer, offset, length);
			} catch (Throwable e) {
				Log.e(TASK_LOG, "Error in sending data to datasource", e);
				}
		return res;
	}
	
	public boolean configure(DatasourceTO datasourceTO, DataReaderConfigurationTO readerConfigTO) {
		boolean res=false;
		if (this.service==null)
			Log.e(TASK_LOG, "No service instance");
		else
			try {
				res=this.service.configure(datasourceTO.getId(), readerConfigTO);
			} catch (Throwable e) {
				Log.e(TASK_LOG, "Error in configuring datasource", e);
				}
		return res;
	}

	public boolean close(DatasourceTO datasourceTO, boolean hardMode) {
		boolean res=false;
		if (this.service==null)
			Log.e(TASK_LOG, "No service instance");
		else
			try {
				res=this.service.close(datasourceTO.getId(), hardMode);
			} catch (Throwable e) {
				Log.e(TASK_LOG, "Error in closing datasource", e);
				}
		return res;
	}

	public int getConnectionStatus(DatasourceTO datasourceTO) {
		// -100 is returned when there is no service or the remote call fails.
		int res=-100;
		if (this.service==null)
			Log.e(TASK_LOG, "No service instance");
		else
			try {
				res=this.service.connectionStatus(datasourceTO.getId());
			} catch (Throwable e) {
				Log.e(TASK_LOG, "Error in retrieving datasource connection", e);
				}
		return res;
	}

	public boolean restartBluetooth() {
		boolean res=false;
		if (this.service==null)
			Log.e(TASK_LOG, "No service instance");
		else
			try {
				res=this.service.restartBluetooth();
			} catch (Throwable e) {
				Log.e(TASK_LOG, "Error in restarting bluetooth", e);
				}
		return res;
	}

	/**
	 * Forwards service events to the listener. For calls from another process these run on a
	 * binder thread, not the main thread.
	 */
	private class MyDataReaderServiceCallback extends IDataReaderServiceCallback.Stub {
		private DataReaderService.Listener dataReaderListener=null;
		
		public MyDataReaderServiceCallback(DataReaderService.Listener dataReaderListener) {
			super();
			this.dataReaderListener=dataReaderListener;
		}
		
		public void connecting(long datasourceId, int numRetries) {
			this.dataReaderListener.connecting(datasourceId, numRetries);
		}
		
		public void connection(long datasourceId, int errorCode, String errorText) {
			DatasourceException exception=null;
			// errorCode 0 means success and gives the listener a null exception.
			if (errorCode!=0)
				exception=new DatasourceException(errorCode, errorText);
			this.dataReaderListener.connection(datasourceId, exception);
		}
		
		public void disconnected(long datasourceId, int errorCode, String errorText) {
			DatasourceException exception=null;
			if (errorCode!=0)
				exception=new DatasourceException(errorCode, errorText);
			this.dataReaderListener.disconnected(datasourceId, exception);
		}
		
		public void read(long datasourceId, int errorCode, byte[] buffer, int offset, int length) {
			if (errorCode!=0) {
				// On error the buffer carries the error text, decoded with the default charset.
				DatasourceException exception=new DatasourceException(errorCode, new String(buffer, offset, length));
				this.dataReaderListener.read(datasourceId, exception);
			} else
				this.dataReaderListener.read(datasourceId, buffer, offset, length);
		}
			
		public void redirection(long datasourceId, int queueId, int queueSize, int errorCode, String errorText) {
			DatasourceException exception=null;
			if (errorCode!=0)
				exception=new DatasourceException(errorCode, errorText);
			this.dataReaderListener.redirection(datasourceId, queueId, queueSize, exception);
		}

		public void bluetoothStopping() {
			this.dataReaderListener.bluetoothStopping();
		}

		public void bluetoothStarted(String errorText) {
			DatasourceException exception=null;
			// Here an error is signalled by a non-null text, not by a code; the code is always 80.
			if (errorText!=null)
				exception=new DatasourceException(80, errorText);  
			this.dataReaderListener.bluetoothStarted(exception);
		}

		public void licenseValidated(long expiration, String errorText) {
			this.dataReaderListener.licenseValidated(expiration, errorText);
		}
		
	}

	private MyDataReaderServiceCallback callback;

	/**
	 * true only means the remote call went through.
	 */
	public boolean setLicenseKey(String licenseKey) {
		boolean res=false;
		if (this.service==null)
			Log.e(TASK_LOG, "No service instance");
		else
			try {
				this.service.setLicenseKey(licenseKey);
				res=true;
			} catch (Throwable e) {
				Log.e(TASK_LOG, "Error in setting license", e);
				}
		return res;
	}

}
