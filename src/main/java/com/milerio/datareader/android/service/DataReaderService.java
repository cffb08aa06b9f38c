/*
 * Runs one DataReader per registered datasource and relays its events to remote clients. Each
 * Entry builds its reader and, for forwarding datasources, wraps the datasource in a
 * ForwardingDatasource that shares the service license. The Entry reports reader events under its
 * id to the Broadcaster, which calls every client in the RemoteCallbackList. Data an entry reads
 * is also passed by forward() to the entries on the other side. The entries map is guarded by the
 * service lock and copied before iteration. The binder delegates to the public methods and copies
 * configurations first.
 */
package com.milerio.datareader.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.util.Log;

import com.milerio.android.TApplication;
import com.milerio.bluetooth.TBluetoothAdapter;
import com.milerio.bluetooth.android.AndroidBluetoothFactory;
import com.milerio.datareader.DataDispatcher;
import com.milerio.datareader.DataReader;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.ForwardingDatasource;
import com.milerio.datareader.android.license.LicenseInfo_GetBlue;
import com.milerio.datareader.android.to.BluetoothClientTO;
import com.milerio.datareader.android.to.HTTPClientTO;
import com.milerio.license.ILicense;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DataReader service: holds the registered datasources, runs a DataReader for each of them,
 * writes what an input reads to the forwarding datasources (and, in bidirectional mode, what a
 * forwarding reads back to the inputs), reports every event to the registered callbacks and
 * validates the service license.
 */
public class DataReaderService extends Service {

	/**
	 * Events of the service as the clients receive them (see DataReaderServiceBinding). The id is
	 * the one returned by create; a null exception means success.
	 */
	public interface Listener {
		void connecting(long id, int attempt);

		void connection(long id, DatasourceException exception);

		void disconnected(long id, DatasourceException exception);

		/**
		 * Data read by the datasource, in buff from offset for len bytes.
		 */
		void read(long id, byte[] buff, int offset, int len);

		void read(long id, DatasourceException exception);

		/**
		 * Outcome of passing data on through a queue; null exception means it succeeded.
		 */
		void redirection(long id, int queueId, int queueSize, DatasourceException exception);

		void bluetoothStopping();

		void bluetoothStarted(DatasourceException exception);

		/**
		 * Expiration as reported by the license, with the text of its last validation.
		 */
		void licenseValidated(long expiration, String detail);
	}

	/**
	 * Tag of every Log message of the service.
	 */
	private static final String TASK_LOG = "TEC-IT GetBlue Service";

	/**
	 * Client callbacks. The list is killed in onDestroy, and after that it takes no new
	 * registrations.
	 */
	private final RemoteCallbackList<IDataReaderServiceCallback> callbacks = new RemoteCallbackList<IDataReaderServiceCallback>();
	/**
	 * Every Entry reports through this one Broadcaster.
	 */
	private final Listener events = new Broadcaster();
	/**
	 * Keeps registration order, so get() returns and forward() visits datasources in the order
	 * they were created. Access only while holding the service lock.
	 */
	private final Map<Long, Entry> entries = new LinkedHashMap<Long, Entry>();
	/**
	 * Advanced only after the Entry is built, so a failed create does not use up an id. After ids
	 * 0 and 1, a failure leaves the next id at 2.
	 */
	private long nextId = 0;

	private ILicense<String> license;
	private String licenseDetail;
	/**
	 * Built lazily by getBluetoothAdapter and shared by all Bluetooth datasources.
	 */
	private TBluetoothAdapter bluetoothAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		LicenseInfo_GetBlue info = (LicenseInfo_GetBlue) ((TApplication) getApplication()).getLicenseInfo();
		// The license exists before any binder call can reach it. The validation result arrives
		// later through the listener.
		this.license = info.createLicense(true);
		validateLicense();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	/**
	 * The boot path: the intent names a DataReaderServiceConfiguration class whose datasources are
	 * created, and opened where the configuration asks for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart can deliver a null intent, which is treated like a missing class
		// name.
		String className = intent == null ? null : intent.getStringExtra(DataReaderServiceConfiguration.EXTRA_CLASSNAME);
		if (className != null)
			try {
				// The named class needs a public no-argument constructor.
				DataReaderServiceConfiguration conf = (DataReaderServiceConfiguration) Class.forName(className).newInstance();
				conf.setContext(this);
				for (int i = 0; i < conf.getDatasourceCount(); i++) {
					long id = create(conf.getDatasourceTO(i), conf.getDataReaderConfigurationTO(i));
					// A failed create returns -1 and is skipped; only registered ids are opened.
					if (id >= 0 && conf.openDatasource(i))
						open(id);
				}
			} catch (Throwable e) {
				// One try covers the whole loop, so an exception from the configuration stops the
				// datasources after it.
				Log.e(TASK_LOG, "Error in starting configuration " + className, e);
			}
		// Sticky, so the system restarts the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// entries() returns a copy, so closing, which removes from the map, does not break the
		// loop.
		for (Entry entry : entries())
			close(entry.id, true);
		this.callbacks.kill();
		if (this.license != null)
			this.license.dispose();
		super.onDestroy();
	}

	/* 1) Datasources */

	/**
	 * Registers a datasource and returns its id (>=0), or -1 if its datasource can't be built.
	 */
	public long create(DatasourceTO to, DataReaderConfigurationTO conf) {
		long id = -1;
		try {
			synchronized (this) {
				// Built under the lock with the id it will receive. A null configuration is
				// replaced by a default one.
				Entry entry = new Entry(this.nextId, to, conf == null ? new DataReaderConfigurationTO() : conf);
				id = this.nextId++;
				// The transfer object carries its id, so get() tells clients which id belongs to
				// which datasource.
				to.setId(id);
				this.entries.put(id, entry);
			}
			Log.i(TASK_LOG, "Registered " + to + " as #" + id);
		} catch (Throwable e) {
			// Any failure, including a null transfer object or a datasource that cannot be built,
			// leaves id at -1.
			Log.e(TASK_LOG, "Error in creating datasource " + to, e);
		}
		return id;
	}

	public boolean open(long id) {
		Entry entry = entry(id);
		// An unknown or closed-hard id gives false.
		return entry != null && entry.reader.connect();
	}

	public boolean send(long id, byte[] buff, int offset, int len) {
		Entry entry = entry(id);
		return entry != null && entry.reader.sendData(buff, offset, len);
	}

	public boolean configure(long id, DataReaderConfigurationTO conf) {
		Entry entry = entry(id);
		if (entry == null || conf == null)
			return false;
		// forward() reads entry.conf, so a change of bidirectional mode applies to the next read
		// at once.
		entry.conf = conf;
		if (entry.forwarding != null)
			entry.forwarding.setDemoText(conf.getDemoText());
		entry.reader.setDataConfiguration(conf);
		return true;
	}

	/**
	 * Soft mode only disconnects; hard mode also disposes the datasource and unregisters it.
	 */
	public boolean close(long id, boolean hardMode) {
		Entry entry;
		synchronized (this) {
			// Hard mode removes the entry under the lock. Soft mode keeps it registered, so open
			// can connect it again.
			entry = hardMode ? this.entries.remove(id) : this.entries.get(id);
		}
		if (entry == null)
			return false;
		// Runs outside the lock, so a slow disconnect does not hold up other calls on the map.
		entry.reader.disconnect();
		if (hardMode)
			try {
				entry.reader.dispose();
			} catch (DatasourceException e) {
				Log.e(TASK_LOG, "Error in disposing datasource #" + id, e);
			}
		return true;
	}

	public int connectionStatus(long id) {
		Entry entry = entry(id);
		// -1 for an unknown id; otherwise the reader's own status value.
		return entry == null ? -1 : entry.reader.getStatus();
	}

	public DatasourceTO[] get() {
		List<Entry> list = entries();
		DatasourceTO[] res = new DatasourceTO[list.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = list.get(i).to;
		return res;
	}

	private synchronized Entry entry(long id) {
		return this.entries.get(id);
	}

	/**
	 * A copy, so callers can iterate without the lock while other threads add or remove entries.
	 */
	private synchronized List<Entry> entries() {
		return new ArrayList<Entry>(this.entries.values());
	}

	/**
	 * What an input reads goes to every forwarding; what a forwarding reads goes back to the inputs
	 * only in bidirectional mode. A reader that doesn't support forwarding (a proxy) gets nothing.
	 */
	private void forward(Entry from, byte[] buff, int offset, int len) {
		// A forwarding datasource passes data back only in bidirectional mode. With input A and
		// forwardings F1 and F2, data A reads goes to F1 and F2. Data F1 reads goes to A only if
		// F1's configuration is bidirectional, and never to F2.
		if (from.to.isForwarding() && !from.conf.isBidirectionMode())
			return;
		for (Entry entry : entries())
			if (entry.to.isForwarding() != from.to.isForwarding() && entry.reader.supportForwarding())
				entry.reader.sendData(buff, offset, len);
	}

	/**
	 * A registered datasource: its reader, and the events of both reported under its id.
	 */
	private class Entry implements DataReader.Listener, ForwardingDatasource.Listener {
		private final long id;
		private final DatasourceTO to;
		private DataReaderConfigurationTO conf;
		private ForwardingDatasource forwarding;
		private final DataReader reader;

		Entry(long id, DatasourceTO to, DataReaderConfigurationTO conf) throws Exception {
			this.id = id;
			this.to = to;
			this.conf = conf;
			// Bluetooth clients get the shared adapter; every other datasource type gets the
			// service as its context.
			Datasource ds = to.createDatasource(to instanceof BluetoothClientTO ? getBluetoothAdapter() : DataReaderService.this);
			if (to.isForwarding()) {
				// The reader talks to the wrapper, which gets the license and this entry as its
				// listener.
				this.forwarding = new ForwardingDatasource(license, ds, this);
				this.forwarding.setDemoText(conf.getDemoText());
				if (to instanceof HTTPClientTO)
					this.forwarding.setParameterNames(((HTTPClientTO) to).getParamData(), ((HTTPClientTO) to).getParamTimestamp());
				ds = this.forwarding;
			}
			// The dispatcher reports reads to this entry and is built with the same configuration
			// as the reader.
			this.reader = new DataReader(ds, conf, new DataDispatcher(this, conf));
		}

		@Override
		public void connecting(int attempt) {
			events.connecting(this.id, attempt);
		}

		@Override
		public void connection(DatasourceException ex) {
			events.connection(this.id, ex);
		}

		@Override
		public void disconnected(DatasourceException ex) {
			events.disconnected(this.id, ex);
		}

		@Override
		public void read(DatasourceException ex) {
			events.read(this.id, ex);
		}

		@Override
		public void read(byte[] buff, int offset, int len) {
			events.read(this.id, buff, offset, len);
			// Clients see the data before it is passed to the other entries.
			forward(this, buff, offset, len);
		}

		@Override
		public void redirection(int queueId, int queueSize, DatasourceException e) {
			events.redirection(this.id, queueId, queueSize, e);
		}
	}

	/* 2) Bluetooth */

	private synchronized TBluetoothAdapter getBluetoothAdapter() throws Exception {
		// Synchronized, so concurrent creates share one adapter.
		if (this.bluetoothAdapter == null)
			this.bluetoothAdapter = AndroidBluetoothFactory.getInstance(this).getBluetoothAdapter();
		return this.bluetoothAdapter;
	}

	public boolean restartBluetooth() {
		boolean res = false;
		// Clients hear of the stop before the restart begins.
		events.bluetoothStopping();
		try {
			res = getBluetoothAdapter().restart(new TBluetoothAdapter.RestartListener() {
				@Override
				public void ready() {
					// Called when the restart is done; a null exception means success.
					events.bluetoothStarted(null);
				}
			});
		} catch (Throwable e) {
			Log.e(TASK_LOG, "Error in restarting bluetooth", e);
			// On any failure the clients get a started event with the error, and false is
			// returned.
			events.bluetoothStarted(new DatasourceException(DatasourceException.ERR_DEVICE_SERVICE_STARTING, e.getMessage()));
		}
		return res;
	}

	/* 3) License */

	private void validateLicense() {
		this.license.validate(new ILicense.ValidationListener() {
			@Override
			public void onValidation(ILicense<?> l, String message, Throwable cause) {
				// Kept so that a callback registered later gets this text at once.
				licenseDetail = message;
				events.licenseValidated(l.getExpirationDate(), message);
			}
		});
	}

	public void setLicenseKey(String licenseKey) {
		try {
			this.license.set(licenseKey);
			validateLicense();
		} catch (Throwable e) {
			Log.e(TASK_LOG, "Error in setting license", e);
			// If set or validate throws, its message becomes the detail, sent with the license's
			// current expiration.
			this.licenseDetail = e.getMessage();
			events.licenseValidated(this.license.getExpirationDate(), this.licenseDetail);
		}
	}

	/* 4) Callbacks */

	private IDataReaderServiceCallback[] callbacks() {
		// beginBroadcast and finishBroadcast must be paired, and only one broadcast may run at a
		// time. The lock serializes them, and the array lets the calls run after the broadcast is
		// finished.
		synchronized (this.callbacks) {
			IDataReaderServiceCallback[] res = new IDataReaderServiceCallback[this.callbacks.beginBroadcast()];
			for (int i = 0; i < res.length; i++)
				res[i] = this.callbacks.getBroadcastItem(i);
			this.callbacks.finishBroadcast();
			return res;
		}
	}

	private static int code(DatasourceException e) {
		// 0 stands for success.
		return e == null ? 0 : e.getErrorCode();
	}

	private static String text(DatasourceException e) {
		return e == null ? null : e.getMessage();
	}

	/**
	 * Passes each event to every registered callback; a failing callback doesn't stop the others.
	 */
	private class Broadcaster implements Listener {
		@Override
		public void connecting(long id, int attempt) {
			for (IDataReaderServiceCallback cb : callbacks())
				try {
					cb.connecting(id, attempt);
				} catch (Throwable e) {
					Log.w(TASK_LOG, "Callback failed", e);
				}
		}

		@Override
		public void connection(long id, DatasourceException exception) {
			for (IDataReaderServiceCallback cb : callbacks())
				try {
					cb.connection(id, code(exception), text(exception));
				} catch (Throwable e) {
					Log.w(TASK_LOG, "Callback failed", e);
				}
		}

		@Override
		public void disconnected(long id, DatasourceException exception) {
			for (IDataReaderServiceCallback cb : callbacks())
				try {
					cb.disconnected(id, code(exception), text(exception));
				} catch (Throwable e) {
					Log.w(TASK_LOG, "Callback failed", e);
				}
		}

		@Override
		public void read(long id, byte[] buff, int offset, int len) {
			for (IDataReaderServiceCallback cb : callbacks())
				try {
					// Error code 0 marks a plain data read.
					cb.read(id, 0, buff, offset, len);
				} catch (Throwable e) {
					Log.w(TASK_LOG, "Callback failed", e);
				}
		}

		@Override
		public void read(long id, DatasourceException exception) {
			// The error text travels in the buffer
			byte[] buff = String.valueOf(text(exception)).getBytes();
			// A null message arrives as the 4-byte text "null".
			for (IDataReaderServiceCallback cb : callbacks())
				try {
					cb.read(id, code(exception), buff, 0, buff.length);
				} catch (Throwable e) {
					Log.w(TASK_LOG, "Callback failed", e);
				}
		}

		@Override
		public void redirection(long id, int queueId, int queueSize, DatasourceException exception) {
			for (IDataReaderServiceCallback cb : callbacks())
				try {
					cb.redirection(id, queueId, queueSize, code(exception), text(exception));
				} catch (Throwable e) {
					Log.w(TASK_LOG, "Callback failed", e);
				}
		}

		@Override
		public void bluetoothStopping() {
			for (IDataReaderServiceCallback cb : callbacks())
				try {
					cb.bluetoothStopping();
				} catch (Throwable e) {
					Log.w(TASK_LOG, "Callback failed", e);
				}
		}

		@Override
		public void bluetoothStarted(DatasourceException exception) {
			for (IDataReaderServiceCallback cb : callbacks())
				try {
					cb.bluetoothStarted(text(exception));
				} catch (Throwable e) {
					Log.w(TASK_LOG, "Callback failed", e);
				}
		}

		@Override
		public void licenseValidated(long expiration, String detail) {
			for (IDataReaderServiceCallback cb : callbacks())
				try {
					cb.licenseValidated(expiration, detail);
				} catch (Throwable e) {
					Log.w(TASK_LOG, "Callback failed", e);
				}
		}
	}

	/* 5) Binder */

	/**
	 * A call from this process passes the client's own object: the service keeps a copy, as it gets
	 * one from another process (the DataDispatcher rebuilds its splitter only for a new instance).
	 */
	private static DataReaderConfigurationTO copy(DataReaderConfigurationTO conf) {
		if (conf == null)
			return null;
		Parcel parcel = Parcel.obtain();
		try {
			conf.writeToParcel(parcel, 0);
			// Rewinds after writing, so the read starts at the first value.
			parcel.setDataPosition(0);
			return DataReaderConfigurationTO.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	private final IDataReaderService.Stub binder = new IDataReaderService.Stub() {
		@Override
		public DatasourceTO[] get() {
			return DataReaderService.this.get();
		}

		@Override
		public long create(DatasourceTO datasourceTO, DataReaderConfigurationTO readerConfigTO) {
			// Copied, so a client in the same process cannot change the configuration the service
			// keeps.
			return DataReaderService.this.create(datasourceTO, copy(readerConfigTO));
		}

		@Override
		public boolean open(long id) {
			return DataReaderService.this.open(id);
		}

		@Override
		public boolean send(long id, byte[] buffer, int offset, int length) {
			return DataReaderService.this.send(id, buffer, offset, length);
		}

		@Override
		public boolean configure(long id, DataReaderConfigurationTO readerConfigTO) {
			return DataReaderService.this.configure(id, copy(readerConfigTO));
		}

		@Override
		public boolean close(long id, boolean hardMode) {
			return DataReaderService.this.close(id, hardMode);
		}

		@Override
		public int connectionStatus(long id) {
			return DataReaderService.this.connectionStatus(id);
		}

		@Override
		public boolean restartBluetooth() {
			return DataReaderService.this.restartBluetooth();
		}

		/**
		 * A new callback gets the current license state at once.
		 */
		@Override
		public void registerCallback(IDataReaderServiceCallback callback) {
			// register gives false when the list is killed or the client has died. Then no license
			// state is sent.
			if (callback != null && callbacks.register(callback))
				try {
					// licenseDetail is null until the first validation has reported.
					callback.licenseValidated(license.getExpirationDate(), licenseDetail);
				} catch (Throwable e) {
					Log.w(TASK_LOG, "Callback failed", e);
				}
		}

		@Override
		public void unregisterCallback(IDataReaderServiceCallback callback) {
			if (callback != null)
				callbacks.unregister(callback);
		}

		@Override
		public void setLicenseKey(String licenseKey) {
			DataReaderService.this.setLicenseKey(licenseKey);
		}
	};
}
