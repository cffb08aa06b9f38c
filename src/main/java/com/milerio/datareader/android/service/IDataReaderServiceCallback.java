/*
 * Written by hand in the shape the aidl compiler generates from IDataReaderServiceCallback.aidl
 * (no aidl tool is at hand). An errorCode of 0 means success:
 *
 *   oneway interface IDataReaderServiceCallback {
 *     void connecting(long datasourceId, int numRetries);
 *     void connection(long datasourceId, int errorCode, String errorText);
 *     void disconnected(long datasourceId, int errorCode, String errorText);
 *     void read(long datasourceId, int errorCode, in byte[] buffer, int offset, int length);
 *     void redirection(long datasourceId, int queueId, int queueSize, int errorCode, String errorText);
 *     void bluetoothStopping();
 *     void bluetoothStarted(String errorText);
 *     void licenseValidated(long expiration, String errorText);
 *   }
 */
package com.milerio.datareader.android.service;

/**
 * Defines the calls a data reader service makes back into a client, with both ends of their Binder
 * transport. The client implements Stub and hands it to IDataReaderService.registerCallback; the
 * service receives it through asInterface, as a Proxy when the client lives in another process,
 * and calls its methods. Every Proxy method sends with FLAG_ONEWAY and no reply Parcel, so the
 * service's call returns once Binder has taken the data, and no Stub case writes a reply. Argument
 * order in each Proxy method must match the reads in its onTransact case.
 */
public interface IDataReaderServiceCallback extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements com.milerio.datareader.android.service.IDataReaderServiceCallback {
		/**
		 * Both the Proxy's token and the Stub's check come from this constant, so the two sides
		 * agree only when both processes carry the same string.
		 */
		private static final java.lang.String DESCRIPTOR = "com.milerio.datareader.android.service.IDataReaderServiceCallback";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Lets asInterface return this object directly when the service runs in the client's
			// process; callbacks then run synchronously on the calling thread, and the oneway
			// behaviour does not apply.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.milerio.datareader.android.service.IDataReaderServiceCallback
		 * interface, generating a proxy if needed.
		 */
		public static com.milerio.datareader.android.service.IDataReaderServiceCallback asInterface(android.os.IBinder obj) {
			// A null binder gives null, which IDataReaderService's Stub then passes to
			// registerCallback or unregisterCallback.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.milerio.datareader.android.service.IDataReaderServiceCallback))) {
				return ((com.milerio.datareader.android.service.IDataReaderServiceCallback) iin);
			}
			return new com.milerio.datareader.android.service.IDataReaderServiceCallback.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		/**
		 * Runs on a Binder thread of the client process; because each call is oneway, no case
		 * writes to reply, and an exception thrown by an implementation method does not reach the
		 * service.
		 */
		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_connecting: {
				// A token mismatch throws SecurityException here; for a oneway call the sender is
				// not told.
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				int _arg1;
				_arg1 = data.readInt();
				this.connecting(_arg0, _arg1);
				return true;
			}
			case TRANSACTION_connection: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				int _arg1;
				_arg1 = data.readInt();
				java.lang.String _arg2;
				_arg2 = data.readString();
				this.connection(_arg0, _arg1, _arg2);
				return true;
			}
			case TRANSACTION_disconnected: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				int _arg1;
				_arg1 = data.readInt();
				java.lang.String _arg2;
				_arg2 = data.readString();
				this.disconnected(_arg0, _arg1, _arg2);
				return true;
			}
			case TRANSACTION_read: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				int _arg1;
				_arg1 = data.readInt();
				byte[] _arg2;
				// The array arrives whole as the service wrote it, with offset and length
				// following as unchecked ints; for example a 512-byte array with offset 0 and
				// length 128 arrives as all 512 bytes plus the ints 0 and 128.
				_arg2 = data.createByteArray();
				int _arg3;
				_arg3 = data.readInt();
				int _arg4;
				_arg4 = data.readInt();
				this.read(_arg0, _arg1, _arg2, _arg3, _arg4);
				return true;
			}
			case TRANSACTION_redirection: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				int _arg1;
				_arg1 = data.readInt();
				int _arg2;
				_arg2 = data.readInt();
				int _arg3;
				_arg3 = data.readInt();
				java.lang.String _arg4;
				_arg4 = data.readString();
				this.redirection(_arg0, _arg1, _arg2, _arg3, _arg4);
				return true;
			}
			case TRANSACTION_bluetoothStopping: {
				data.enforceInterface(DESCRIPTOR);
				this.bluetoothStopping();
				return true;
			}
			case TRANSACTION_bluetoothStarted: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				_arg0 = data.readString();
				this.bluetoothStarted(_arg0);
				return true;
			}
			case TRANSACTION_licenseValidated: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0;
				_arg0 = data.readLong();
				java.lang.String _arg1;
				_arg1 = data.readString();
				this.licenseValidated(_arg0, _arg1);
				return true;
			}
			}
			// Codes outside this interface go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Used in the service process: each method fills one Parcel and sends it with no reply
		 * Parcel, since a oneway call returns nothing, and recycles it in finally even if transact
		 * throws.
		 */
		private static class Proxy implements com.milerio.datareader.android.service.IDataReaderServiceCallback {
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
			public void connecting(long datasourceId, int numRetries) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(datasourceId);
					_data.writeInt(numRetries);
					// FLAG_ONEWAY makes transact return without waiting for the client's method to
					// run; it can still throw, for instance DeadObjectException when the client
					// process has died.
					mRemote.transact(Stub.TRANSACTION_connecting, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void connection(long datasourceId, int errorCode, java.lang.String errorText) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(datasourceId);
					_data.writeInt(errorCode);
					_data.writeString(errorText);
					// Oneway calls to the same client binder are delivered one at a time in the
					// order sent, so events for a datasource reach the client in the sequence the
					// service issued them.
					mRemote.transact(Stub.TRANSACTION_connection, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void disconnected(long datasourceId, int errorCode, java.lang.String errorText) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(datasourceId);
					_data.writeInt(errorCode);
					_data.writeString(errorText);
					mRemote.transact(Stub.TRANSACTION_disconnected, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void read(long datasourceId, int errorCode, byte[] buffer, int offset, int length) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(datasourceId);
					_data.writeInt(errorCode);
					// The bytes are copied into the Parcel at this call, so later changes to
					// buffer do not reach the client; offset and length follow as plain ints.
					_data.writeByteArray(buffer);
					_data.writeInt(offset);
					_data.writeInt(length);
					mRemote.transact(Stub.TRANSACTION_read, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void redirection(long datasourceId, int queueId, int queueSize, int errorCode, java.lang.String errorText) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(datasourceId);
					_data.writeInt(queueId);
					_data.writeInt(queueSize);
					_data.writeInt(errorCode);
					// errorText may be null; writeString carries null through to the client's
					// readString.
					_data.writeString(errorText);
					mRemote.transact(Stub.TRANSACTION_redirection, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void bluetoothStopping() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_bluetoothStopping, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void bluetoothStarted(java.lang.String errorText) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(errorText);
					mRemote.transact(Stub.TRANSACTION_bluetoothStarted, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void licenseValidated(long expiration, java.lang.String errorText) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// expiration crosses as a raw long, with no unit conversion on either side.
					_data.writeLong(expiration);
					_data.writeString(errorText);
					mRemote.transact(Stub.TRANSACTION_licenseValidated, _data, null, android.os.IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Codes follow declaration order from FIRST_CALL_TRANSACTION and are read by both Proxy
		 * and Stub from this table.
		 */
		static final int TRANSACTION_connecting = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_connection = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_disconnected = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_read = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_redirection = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_bluetoothStopping = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_bluetoothStarted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_licenseValidated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
	}

	public void connecting(long datasourceId, int numRetries) throws android.os.RemoteException;

	public void connection(long datasourceId, int errorCode, java.lang.String errorText) throws android.os.RemoteException;

	public void disconnected(long datasourceId, int errorCode, java.lang.String errorText) throws android.os.RemoteException;

	public void read(long datasourceId, int errorCode, byte[] buffer, int offset, int length) throws android.os.RemoteException;

	public void redirection(long datasourceId, int queueId, int queueSize, int errorCode, java.lang.String errorText) throws android.os.RemoteException;

	public void bluetoothStopping() throws android.os.RemoteException;

	public void bluetoothStarted(java.lang.String errorText) throws android.os.RemoteException;

	public void licenseValidated(long expiration, java.lang.String errorText) throws android.os.RemoteException;
}
