/*
 * Wraps an Android Bluetooth server socket so callers can accept incoming clients as
 * TBluetoothConnection objects. accept() blocks in the server socket's accept and wraps each
 * connected socket, with its remote device, in an OfficialBluetoothDevice. close() releases the
 * listening socket and clears the field, so a later accept() fails on the null server and surfaces
 * as a TBluetoothException.
 */
package com.milerio.bluetooth.android.sdk2x;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.milerio.bluetooth.TBluetoothConnection;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.TBluetoothServer;

/**
 * Android server to accept Bluetooth connection from official API
 */
public class OfficialBluetoothServer implements TBluetoothServer {

	/*------------------------------------------------------------------------------*
	 |                          Private/protected details                           |
	 *------------------------------------------------------------------------------*/

	private BluetoothServerSocket server;
	

	/*------------------------------------------------------------------------------*
	 |                        Construction & initialization                         |
	 *------------------------------------------------------------------------------*/

	/**
	 * Creates service.
	 * @param server Server socket used to accept connections
	 * @throws TBluetoothException Declared for service creation errors
	 */
	protected OfficialBluetoothServer(BluetoothServerSocket server) throws TBluetoothException {
		this.server = server;
	}
	

	/*------------------------------------------------------------------------------*
	 |                           TBluetoothServer implementors                      |
	 *------------------------------------------------------------------------------*/

	@Override
	public TBluetoothConnection accept() throws TBluetoothException {
		// Stays null when the server socket hands back no socket, so callers must handle a null
		// connection.
		TBluetoothConnection res = null;
		try {
			BluetoothSocket socket = server.accept();
			if (socket != null) {
				res = new OfficialBluetoothDevice(socket.getRemoteDevice(), socket);
			}
		}
		catch(Exception ex) {
			// Every failure, including the IOException from a socket closed during a blocking
			// accept, is rethrown wrapped in one exception type.
			throw new TBluetoothException("Error while accepting bluetooth client", ex);
		}
		return res;
	}
	
	@Override
	public void close() throws TBluetoothException {
		// Once the field is cleared, repeated close calls do nothing.
		if (server != null) {
			try {
				server.close();
			}
			catch(Exception ex) {
				throw new TBluetoothException("Error while closing socket", ex);
			}
			finally {
				// Cleared in finally, so even a failed close is not retried on the next call.
				server = null;
			}
		}
	}
}
