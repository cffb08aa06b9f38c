package com.milerio.bluetooth;

/**
 * Local Bluetooth adapter for discovery, enabling, remote devices and SPP servers. Most operations
 * report failure by throwing TBluetoothException, while getAddress returns null.
 */
public interface TBluetoothAdapter {

	/**
	 * Stop the current Bluetooth discovery procedure.
	 * 
	 * @return true
	 * @throws TBluetoothException
	 *             if it is not possible to stop the discovery.
	 */
	boolean cancelDiscovery() throws TBluetoothException;

	/**
	 * Return the hardware address of the local Bluetooth adapter.
	 * 
	 * @return the hardware address of the local Bluetooth adapter formatted as
	 *         xx:xx:xx:xx:xx:xx or null if is not possible to get the address.
	 */
	String getAddress();

	/**
	 * Return a Bluetooth remote device for the given address.
	 * 
	 * @param address
	 *            Bluetooth address, as a string in the format "xx:xx:xx:xx:xx:xx"
	 * 
	 * @return the a Bluetooth Device
	 * @throws TBluetoothException
	 *             if it can not be made or an error occur.
	 */
	TBluetoothDevice getRemoteDevice(String address, boolean secury) throws TBluetoothException;

	/**
	 * Return true, if the local Bluetooth device is currently in the device
	 * discovery process.
	 * 
	 * @return true, if the local Bluetooth device is currently in the device
	 *         discovery process.
	 * @throws TBluetoothException
	 *             if is not possible to test the status.
	 */
	boolean isDiscovering() throws TBluetoothException;

	/**
	 * Return true if the local Bluetooth device is enabled.
	 * 
	 * @return true if the local Bluetooth device is enabled.
	 */
	boolean isEnabled();

	/**
	 * Start the Bluetooth discovery process.
	 * 
	 * @return true if discovery has been started
	 * @throws TBluetoothException
	 *             if local Bluetooth device is not ready. If is not possible to
	 *             initialize the low level connection.
	 */
	boolean startDiscovery(TBluetoothDiscoveryListener listener) throws TBluetoothException;

	/**
	 * Callback type taken by restart(). After a restart the old adapter cannot be used again, so a
	 * new one has to be fetched.
	 */
	public interface RestartListener {
		void ready();
	}
	
	/**
	 * Stops the local adapter and restart it.
	 * 
	 * Once the bluetooth interface is stopped, a new adapter must be retrieved to use it again. 
	 *
	 * @return true if bluetooth is ready or if is not possible to perform the operation
	 */
	boolean restart(RestartListener restartListener) throws TBluetoothException;

	/**
	 * Sets the adapter enabled or disabled.
	 * 
	 * @throws TBluetoothException
	 *             if it is not possible to change the state.
	 */
	void setEnabled(boolean status) throws TBluetoothException;
	
	/**
	 * Return true if is possible to establish an insecure RFCOMM connection.
	 * 
	 * @return true if it is possible to establish an insecure outgoing RFCOMM
	 *         connection.
	 */
	boolean isInsecureConnectionSupported();

	/**
	 * Return true if is possible to operate in server mode.
	 *
	 * @return true if is possible to operate in server mode.
	 */
	boolean isServerModeSupported();
	
	/**
	 * Create a Serial Port Profile (SPP) server with the given service name.
	 *
	 * @param name the service name for SDP record
	 * @return an object which offers the function to accept clients.
	 * @throws TBluetoothException if it is not possible to operate in server mode.
	 */
	TBluetoothServer createServerSPP(String name) throws TBluetoothException;

	/**
	 * Disposes the adapter.
	 * 
	 * @throws TBluetoothException
	 *             if it is not possible to dispose the adapter.
	 */
	void dispose() throws TBluetoothException;

	/**
	 * Return the friendly name of the local Bluetooth adapter.
	 * 
	 * @return the friendly name of the local Bluetooth adapter.
	 */
	String getFriendlyName();
}
