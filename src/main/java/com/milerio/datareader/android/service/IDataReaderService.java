/*
 * Written by hand in the shape the aidl compiler generates from IDataReaderService.aidl (no aidl
 * tool is at hand):
 *
 *   interface IDataReaderService {
 *     DatasourceTO[] get();
 *     long create(in DatasourceTO datasourceTO, in DataReaderConfigurationTO readerConfigTO);
 *     boolean open(long id);
 *     boolean send(long id, in byte[] buffer, int offset, int length);
 *     boolean configure(long id, in DataReaderConfigurationTO readerConfigTO);
 *     boolean close(long id, boolean hardMode);
 *     int connectionStatus(long id);
 *     boolean restartBluetooth();
 *     void registerCallback(IDataReaderServiceCallback callback);
 *     void unregisterCallback(IDataReaderServiceCallback callback);
 *     void setLicenseKey(String licenseKey);
 *   }
 */
package com.milerio.datareader.android.service;

/**
 * Defines the calls a client makes on a data reader service, with both ends of their Binder
 * transport. Stub.asInterface turns the service's IBinder into this interface; across processes it
 * returns a Proxy that writes each call's arguments into a Parcel under a numbered code and blocks
 * in transact for the reply. In the service, Stub.onTransact reads the same values in the same
 * order, calls the abstract method the service implements, and writes status and result back. The
 * descriptor, the code table and the per-call value order are shared by both ends, so changing a
 * method means changing the Proxy, the Stub switch and the table together.
 */
public interface IDataReaderService extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.milerio.datareader.android.service.IDataReaderService {
		/**
		 * Written as the interface token by every Proxy call and checked by enforceInterface in
		 * the Stub; it also keys the local lookup in asInterface, so both processes must carry the
		 * same string.
		 */
		private static final java.lang.String DESCRIPTOR = "com.milerio.datareader.android.service.IDataReaderService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface on this binder returns
			// it, which lets asInterface hand same-process callers the service object itself
			// instead of a Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.milerio.datareader.android.service.IDataReaderService interface,
		 * generating a proxy if needed.
		 */
		public static com.milerio.datareader.android.service.IDataReaderService asInterface(android.os.IBinder obj) {
			// A null binder yields null rather than a Proxy, so callers must check the result
			// before use.
			if ((obj == null)) {
				return null;
			}
			// Non-null only when the binder lives in this process and was attached under
			// DESCRIPTOR; calls then go straight to the object with no parceling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.milerio.datareader.android.service.IDataReaderService))) {
				return ((com.milerio.datareader.android.service.IDataReaderService) iin);
			}
			// For a binder in another process, wraps it so each interface call becomes a transact
			// on it.
			return new com.milerio.datareader.android.service.IDataReaderService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		/**
		 * Runs on a Binder thread of the service process for each incoming call; each case reads
		 * arguments in exactly the order the matching Proxy method wrote them, calls the
		 * implementation, then writes writeNoException before any result so the Proxy's
		 * readException finds the status first.
		 */
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			// Answers the framework's descriptor query, which carries no interface token, so this
			// case skips enforceInterface.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_get: {
				// Throws SecurityException if the caller's token is not DESCRIPTOR, so a call
				// built for another interface never reaches get.
				data.enforceInterface(DESCRIPTOR);
				com.milerio.datareader.android.service.DatasourceTO[] _result = this.get();
				reply.writeNoException();
				// The return-value flag tells each element it is being written as a result; a null
				// array is written as length -1, which createTypedArray on the Proxy side turns
				// back into null.
				reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_create: {
				data.enforceInterface(DESCRIPTOR);
				com.milerio.datareader.android.service.DatasourceTO _arg0;
				// The leading int is the presence marker the Proxy writes: 1 means a DatasourceTO
				// follows, 0 means the caller passed null, so create must accept a null argument.
				if ((0 != data.readInt())) {
					_arg0 = com.milerio.datareader.android.service.DatasourceTO.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				com.milerio.datareader.android.service.DataReaderConfigurationTO _arg1;
				if ((0 != data.readInt())) {
					_arg1 = com.milerio.datareader.android.service.DataReaderConfigurationTO.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				long _result = this.create(_arg0, _arg1);
				reply.writeNoException();
				// The long is written bare, with no marker, since a primitive cannot be null.
				reply.writeLong(_result);
				return true;
			}
			case TRANSACTION_open: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				boolean _result = this.open(_arg0);
				reply.writeNoException();
				// Booleans cross as ints, 1 for true and 0 for false; the Proxy treats any
				// non-zero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_send: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				byte[] _arg1;
				// createByteArray rebuilds the whole array the Proxy wrote, or null if it sent
				// null; offset and length arrive as separate ints and are passed to send
				// unchecked, exactly as the client gave them.
				_arg1 = data.createByteArray();
				int _arg2;
				_arg2 = data.readInt();
				int _arg3;
				_arg3 = data.readInt();
				boolean _result = this.send(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_configure: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				com.milerio.datareader.android.service.DataReaderConfigurationTO _arg1;
				if ((0 != data.readInt())) {
					_arg1 = com.milerio.datareader.android.service.DataReaderConfigurationTO.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				boolean _result = this.configure(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_close: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				boolean _arg1;
				// hardMode uses the same 1/0 int encoding as the boolean results.
				_arg1 = (0 != data.readInt());
				boolean _result = this.close(_arg0, _arg1);
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_connectionStatus: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				int _result = this.connectionStatus(_arg0);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_restartBluetooth: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.restartBluetooth();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				com.milerio.datareader.android.service.IDataReaderServiceCallback _arg0;
				// readStrongBinder gives the client's callback binder, and asInterface wraps it in
				// a callback Proxy, or returns the object itself when client and service share a
				// process; a null binder becomes a null callback.
				_arg0 = com.milerio.datareader.android.service.IDataReaderServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.registerCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				com.milerio.datareader.android.service.IDataReaderServiceCallback _arg0;
				// For a remote caller asInterface builds a new Proxy on every call, so the object
				// passed to unregisterCallback is not the same object registerCallback received.
				_arg0 = com.milerio.datareader.android.service.IDataReaderServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setLicenseKey: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				// May be null, since the Proxy writes whatever string it was given.
				_arg0 = data.readString();
				this.setLicenseKey(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Codes outside this interface go to Binder, which handles its own system codes and
			// returns false for any other.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation that turns each method into a blocking transact on mRemote;
		 * every method obtains a request and a reply Parcel and recycles both in finally, so they
		 * go back to the pool even when transact or readException throws.
		 */
		private static class Proxy implements com.milerio.datareader.android.service.IDataReaderService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public com.milerio.datareader.android.service.DatasourceTO[] get() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				com.milerio.datareader.android.service.DatasourceTO[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a blocking call: the thread waits until the service's
					// onTransact has written the reply, so calling it on the main thread stalls it
					// for as long as the service takes.
					mRemote.transact(Stub.TRANSACTION_get, _data, _reply, 0);
					// Rethrows here an exception the service reported in place of
					// writeNoException; it must come before reading the result, since the status
					// sits at the front of the reply.
					_reply.readException();
					_result = _reply.createTypedArray(com.milerio.datareader.android.service.DatasourceTO.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long create(com.milerio.datareader.android.service.DatasourceTO datasourceTO, com.milerio.datareader.android.service.DataReaderConfigurationTO readerConfigTO) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Mirrors the presence markers the Stub reads: 1 followed by the object's
					// fields, or 0 alone for null.
					if ((datasourceTO != null)) {
						_data.writeInt(1);
						datasourceTO.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if ((readerConfigTO != null)) {
						_data.writeInt(1);
						readerConfigTO.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_create, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean open(long id) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(id);
					mRemote.transact(Stub.TRANSACTION_open, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean send(long id, byte[] buffer, int offset, int length) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(id);
					// Writes the whole array, not a slice: a 1000-byte buffer with offset 10 and
					// length 20 sends all 1000 bytes followed by the ints 10 and 20; large arrays
					// count against the Binder transaction buffer, and transact throws when it is
					// exceeded.
					_data.writeByteArray(buffer);
					_data.writeInt(offset);
					_data.writeInt(length);
					mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean configure(long id, com.milerio.datareader.android.service.DataReaderConfigurationTO readerConfigTO) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(id);
					if ((readerConfigTO != null)) {
						_data.writeInt(1);
						readerConfigTO.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_configure, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean close(long id, boolean hardMode) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(id);
					_data.writeInt(((hardMode) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_close, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int connectionStatus(long id) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(id);
					mRemote.transact(Stub.TRANSACTION_connectionStatus, _data, _reply, 0);
					_reply.readException();
					// The status int is returned exactly as the service wrote it, with no mapping
					// on this side.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean restartBluetooth() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_restartBluetooth, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void registerCallback(com.milerio.datareader.android.service.IDataReaderServiceCallback callback) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Sends the callback's binder rather than the object; for a Stub subclass that
					// binder is the object itself, so the service can call back into this process
					// through it, and a null callback is sent as a null binder.
					_data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(com.milerio.datareader.android.service.IDataReaderServiceCallback callback) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setLicenseKey(java.lang.String licenseKey) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null key is carried through as null by writeString and the Stub's
					// readString.
					_data.writeString(licenseKey);
					mRemote.transact(Stub.TRANSACTION_setLicenseKey, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes start at FIRST_CALL_TRANSACTION and follow declaration order; Proxy and Stub both
		 * read this one table, but a process built with a different order would dispatch calls to
		 * the wrong method, so new methods belong at the end.
		 */
		static final int TRANSACTION_get = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_create = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_open = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_send = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_configure = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_close = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_connectionStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_restartBluetooth = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_setLicenseKey = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
	}

	public com.milerio.datareader.android.service.DatasourceTO[] get() throws android.os.RemoteException;

	public long create(com.milerio.datareader.android.service.DatasourceTO datasourceTO, com.milerio.datareader.android.service.DataReaderConfigurationTO readerConfigTO) throws android.os.RemoteException;

	public boolean open(long id) throws android.os.RemoteException;

	public boolean send(long id, byte[] buffer, int offset, int length) throws android.os.RemoteException;

	public boolean configure(long id, com.milerio.datareader.android.service.DataReaderConfigurationTO readerConfigTO) throws android.os.RemoteException;

	public boolean close(long id, boolean hardMode) throws android.os.RemoteException;

	public int connectionStatus(long id) throws android.os.RemoteException;

	public boolean restartBluetooth() throws android.os.RemoteException;

	public void registerCallback(com.milerio.datareader.android.service.IDataReaderServiceCallback callback) throws android.os.RemoteException;

	public void unregisterCallback(com.milerio.datareader.android.service.IDataReaderServiceCallback callback) throws android.os.RemoteException;

	public void setLicenseKey(java.lang.String licenseKey) throws android.os.RemoteException;
}
