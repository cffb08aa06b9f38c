/*
 * Offers a Bluetooth SPP service and serves one client at a time as a Datasource. openConnection
 * only creates the server socket. The first read accepts a client and takes its streams, and the
 * connection is torn down once the client's input ends, after which the next read accepts again.
 * write works only while a client is attached and flushes every call. closeConnection drops just
 * the client, while dispose drops both the client and the server socket.
 */
package com.milerio.datareader.bt;

import com.milerio.bluetooth.TBluetoothAdapter;
import com.milerio.bluetooth.TBluetoothConnection;
import com.milerio.bluetooth.TBluetoothServer;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.util.HexadecimalOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link Datasource} implementation to accept bluetooth clients
 */
public class BluetoothServer implements Datasource, Datasource.Info {
  /** Type */
  public static final String TYPE = "BLUETOOTH-SERVER";

  /** Name */
  private String name;

  private TBluetoothAdapter adapter;
  private boolean hexadecimalOutput;
  private String serverName;
  /**
   * Once created, it stays until dispose. Its presence is what isConnected and the read and write
   * checks test.
   */
  private TBluetoothServer serverSocket;
  /**
   * Set only inside read when a client is accepted, and cleared on end of stream, closeConnection
   * or dispose.
   */
  private TBluetoothConnection clientSocket;
  private InputStream socketIn;
  private OutputStream socketOut;

  /********************************************************************************************
   * CONSTRUCTORS
   ********************************************************************************************/

  public BluetoothServer(final TBluetoothAdapter adapter, final String name, final String serverName, final boolean hexadecimalOutput) {
    this.name = name;
    // A null service name falls back to a fixed default.
    this.serverName = serverName != null ? serverName : "GetBlue SPP"; //$NON-NLS-1$
    this.adapter = adapter;
    this.clientSocket = null;
    this.serverSocket = null;
    this.socketIn = null;
    this.socketOut = null;
    this.hexadecimalOutput = hexadecimalOutput;
  }

  /********************************************************************************************
   * INFO INTERFACE METHODS
   ********************************************************************************************/

  @Override
  public Info getInfo() {
    return this;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getType() {
    return BluetoothServer.TYPE;
  }

  /********************************************************************************************
   * DATASOURCE METHODS
   ********************************************************************************************/

  @Override
  public void dispose() throws DatasourceException {
    // Errors are gathered so that both cleanup steps always run. At most one error is thrown,
    // wrapped with code 103.
    Throwable exception = null;
    // Close active connection if any
    if (this.clientSocket != null) {
      try {
        this.closeConnection();
      } catch (final DatasourceException ex) {
        exception = ex;
      }
    }
    // Close server socket if open
    if (this.serverSocket != null) {
      try {
        this.serverSocket.close();
      } catch (final Throwable ex) {
        // An earlier error is printed and replaced, so the server socket failure is the one
        // rethrown.
        if (exception != null) {
          exception.printStackTrace();
        }
        exception = ex;
      }
    }
    // Cleared even on failure, so a later openConnection creates a new server socket.
    this.serverSocket = null;
    if (exception != null) {
      throw new DatasourceException(103, exception);
    }
  }

  @Override
  public void closeConnection() throws DatasourceException {
    Throwable exception = null;
    // The streams and client socket are closed only when a client is attached. A stream failure
    // still lets the client dispose run.
    if (this.clientSocket != null) {
      try {
        socketIn.close();
        socketOut.close();
      } catch (final Throwable ex) {
        exception = ex;
      }
      try {
        this.clientSocket.dispose();
      } catch (final Throwable ex) {
        if (exception != null) {
          exception.printStackTrace();
        }
        exception = ex;
      }
    }
    // All three are cleared regardless of errors, so the next read accepts a fresh client.
    clientSocket = null;
    socketIn = null;
    socketOut = null;
    if (exception != null) {
      throw new DatasourceException(103, exception);
    }
  }

  @Override
  public int getStatus() {
    // Only the adapter state matters here, unlike the client, which also checks pairing.
    return ((adapter == null) || !adapter.isEnabled()) ? 0 : 210;
  }

  @Override
  public void openConnection() throws DatasourceException {
    if (this.getStatus() != 210) {
      throw new DatasourceException(90, "Bluetooth is disabled"); //$NON-NLS-1$
    }

    try {
      // Create server socket (only once)
      if (serverSocket == null) {
        // Client state is reset together with a new server socket, so no stale streams survive
        // from an earlier one.
        this.serverSocket = this.adapter.createServerSPP(this.serverName);
        this.clientSocket = null;
        this.socketIn = null;
        this.socketOut = null;
      }
    } catch (Exception e) {
      // An Exception's message is folded into the text, while other Throwables are kept as the
      // cause.
      throw new DatasourceException(101, "Unknown host " + e.getMessage()); //$NON-NLS-1$
    } catch (Throwable e) {
      throw new DatasourceException(101, e);
    }

  }

  @Override
  public boolean isConnected() throws DatasourceException {
    // True as soon as the server socket exists, even when no client has been accepted yet.
    return serverSocket != null;
  }

  @Override
  public int read(final byte[] buff, final int offset, final int len) throws DatasourceException {
    if (serverSocket == null) {
      throw new DatasourceException(100);
    }

    // Read data from API
    try {
      // The loop returns only with data or an exception. When a client ends its stream (-1), its
      // socket is disposed and the next pass accepts another client, so callers never see -1.
      while (true) {
        // Open connection if it's not opened
        if (clientSocket == null) {
          clientSocket = serverSocket.accept();
          socketIn = clientSocket.getInputStream();
          socketOut = clientSocket.getOutputStream();
          // Use hexadecimal output stream if requested
          if (hexadecimalOutput) {
            socketOut = new HexadecimalOutputStream(socketOut);
          }
        }

        // Read to socket in
        int res = socketIn.read(buff, offset, len);
        if (res != -1) {
          return res;
        }
        // Close connection
        socketIn.close();
        socketIn = null;
        socketOut.close();
        socketOut = null;
        clientSocket.dispose();
        clientSocket = null;
      }
    } catch (final Throwable ex) {
      throw new DatasourceException(200, ex);
    }
  }

  @Override
  public void write(final byte[] buff, final int offset, final int len) throws DatasourceException {
    if (serverSocket == null) {
      throw new DatasourceException(100);
    }

    // Writing is only possible after a read has accepted a client.
    if (clientSocket == null) {
      throw new DatasourceException(201, "No client connected");
    }

    // Write data to API
    try {
      socketOut.write(buff, offset, len);
      // Flushed on every call, so each write reaches the client at once, through the hexadecimal
      // wrapper if one is in use.
      socketOut.flush();
    } catch (final Throwable ex) {
      throw new DatasourceException(201, ex);
    }
  }

  @Override
  public String toString() {
    // Example result for name "Scanner": "{Bluetooth Server SPP Scanner}". The service name is not
    // included.
    final StringBuffer res = new StringBuffer();
    res.append("{Bluetooth Server SPP "); //$NON-NLS-1$
    res.append(name);
    res.append("}");
    return res.toString();
  }

}
