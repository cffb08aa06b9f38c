/*
 * Wraps an outgoing Bluetooth link to one remote address as a Datasource. getStatus looks the
 * device up again on each call and caches it. openConnection uses that cached device to open a
 * socket and grab its streams. read and write then use those streams until closeConnection or
 * dispose clears them. Because openConnection calls getStatus first, the device is refreshed on
 * every open. Only the output side is optionally wrapped for hexadecimal encoding.
 */
package com.milerio.datareader.bt;

import com.milerio.bluetooth.TBluetoothAdapter;
import com.milerio.bluetooth.TBluetoothDevice;
import com.milerio.datareader.Datasource;
import com.milerio.datareader.DatasourceException;
import com.milerio.datareader.util.HexadecimalOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link Datasource} implementation to connect to a remote bluetooth device
 */
public class BluetoothClient implements Datasource, Datasource.Info {
  /** Type */
  public static final String TYPE = "BLUETOOTH-CLIENT";

  /** Name */
  private String name;
  /**
   * Passed to getRemoteDevice with the address on every status check.
   */
  private boolean isInsecureEnabled;

  private TBluetoothAdapter adapter;
  private boolean hexadecimalOutput;
  private String address;
  /**
   * Overwritten by each getStatus call. openConnection relies on that side effect to have a device
   * to open.
   */
  private TBluetoothDevice device;
  /**
   * Also serves as the connected flag for isConnected.
   */
  private InputStream deviceIn;
  private OutputStream deviceOut;

  /********************************************************************************************
   * CONSTRUCTOR AND DISPOSE
   ********************************************************************************************/

  public BluetoothClient(final TBluetoothAdapter adapter, final String name, final String address, final boolean isInsecureEnabled, final boolean hexadecimalOutput) {
    this.name = name;
    this.adapter = adapter;
    this.address = address;
    this.hexadecimalOutput = hexadecimalOutput;
    this.isInsecureEnabled = isInsecureEnabled;
    this.device = null;
    this.deviceIn = null;
    this.deviceOut = null;
  }

  /********************************************************************************************
   * INFO INTERFACE METHODS
   ********************************************************************************************/

  @Override
  public Info getInfo() {
    // The client is its own Info, so getName and getType come from this object.
    return this;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getType() {
    return BluetoothClient.TYPE;
  }

  /********************************************************************************************
   * DATASOURCE METHODS
   ********************************************************************************************/

  @Override
  public void dispose() {
    // Close errors are printed and swallowed here, so dispose always goes on to drop the adapter.
    try {
      this.closeConnection();
    } catch (final DatasourceException ex) {
      // Ignore
      ex.printStackTrace();
    }
    // With the adapter gone, getStatus returns 0, so any later openConnection throws.
    this.adapter = null;
  }

  @Override
  public void closeConnection() throws DatasourceException {
    // Close all
    if (deviceIn != null) {
      try {
        deviceIn.close();
      } catch (final Exception ex) {
        // ignore
        ex.printStackTrace();
      }
    }
    // Cleared even when close failed, so a half-closed stream is never reused.
    deviceIn = null;
    if (deviceOut != null) {
      try {
        deviceOut.close();
      } catch (final Exception ex) {
        // ignore
        ex.printStackTrace();
      }
    }
    deviceOut = null;
    // The socket is closed last. Its failure is the only one rethrown, and the finally block still
    // clears the device and both streams.
    if (device != null) {
      try {
        device.closeSocket();
      } catch (final Exception ex) {
        throw new DatasourceException(103, ex);
      } finally {
        this.device = null;
        deviceIn = null;
        deviceOut = null;
      }
    }
  }

  @Override
  public int getStatus() {
    // Worked cases: adapter missing or disabled gives 0; no device found gives 10; found but
    // unpaired gives 110; paired gives 210. A lookup exception leaves 10.
    int i;
    if (adapter != null && adapter.isEnabled()) {
      i = 10;
      try {
        this.device = this.adapter.getRemoteDevice(this.address, isInsecureEnabled);
        if (device == null) {
          i = 10;
        } else if (!device.isPaired()) {
          i = 110;
        } else {
          i = 210;
        }
      } catch (final Throwable ex) {
        // Ignore
        ex.printStackTrace();
      }
    } else {
      i = 0;
    }
    return i;
  }

  @Override
  public void openConnection() throws DatasourceException {
    // Test bluetooth status
    if ((this.getStatus() < 210) || (device == null)) {
      throw new DatasourceException(90);
    }

    // Repeated opens are no-ops while deviceIn is set.
    if (deviceIn == null) {
      try {
        // Open BT socket, in and out
        this.device.openSocket();

        deviceIn = this.device.getInputStream();
        deviceOut = this.device.getOutputStream();

        // Use hexadecimal output stream if requested
        if (hexadecimalOutput) {
          // Only writes are converted to hexadecimal; reads stay raw.
          deviceOut = new HexadecimalOutputStream(deviceOut);
        }
      } catch (final Exception ex) {
        // Both streams are reset so isConnected stays false after a failed open. The device itself
        // is not closed here.
        deviceIn = null;
        deviceOut = null;
        throw new DatasourceException(101, ex);
      }
    }
  }

  @Override
  public boolean isConnected() throws DatasourceException {
    // Goes by the input stream only, with no check on the link itself.
    return (deviceIn != null);
  }

  @Override
  public int read(final byte[] buff, final int offset, final int len) throws DatasourceException {
    if (deviceIn == null) {
      throw new DatasourceException(100);
    }

    // Read data from API
    try {
      // Returns the stream's own count, including -1 at end of stream, without closing anything.
      return deviceIn.read(buff, offset, len);
    } catch (final Exception ex) {
      throw new DatasourceException(200, ex);
    }
  }

  @Override
  public void write(final byte[] buff, final int offset, final int len) throws DatasourceException {
    if (deviceOut == null) {
      throw new DatasourceException(100);
    }

    // Write data to API
    try {
      // No flush is done here, so buffering depends on the device's stream or the hexadecimal
      // wrapper.
      deviceOut.write(buff, offset, len);
    } catch (final Exception ex) {
      throw new DatasourceException(200, ex);
    }
  }

  @Override
  public String toString() {
    // Example result for name "Scanner" and address "AA": "{Bluetooth Scanner: MAC AA}".
    final StringBuffer res = new StringBuffer();
    res.append("{Bluetooth ");
    res.append(name);
    res.append(": MAC ");
    res.append(address);
    res.append("}");
    return res.toString();
  }

}
