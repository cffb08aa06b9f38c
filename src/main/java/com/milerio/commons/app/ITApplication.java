package com.milerio.commons.app;

import java.security.cert.X509Certificate;

/**
 * This is a useful wrapper base to have constant interface over applications
 */
public interface ITApplication {

	/**
	 * Returns product ID
	 * @return Unique application ID
	 */
	public int getProductId();

	/**
	 * Returns product Kind
	 * @return Product kind
	 */
	public int getProductKind();
	
	/**
	 * Returns product name
	 * @return Product name
	 */
	public String getProductName();
	
	/**
	 * Returns product version
	 * @return Product version
	 */
	public String getProductVersion();
	
	/**
	 * Returns product folder name
	 * @return Product folder name
	 */
	public String getProductFolderName();
	
	/**
	 * Returns device ID
	 * @return Device ID
	 */
	public String getDeviceId_2();

	/**
	 * Returns device IMEI
	 * @return IMEI (null if not available)
	 */
	public String getImeiNumber();
	
	/**
	 * Returns device serial number
	 * @return Serial number (null if not available)
	 */
	public String getSerialNumber();
	
	/**
	 * Returns system info ID, derived from
	 * {@link ITApplication#getDeviceId_2()}, {@link ITApplication#getImeiNumber()}, 
	 * {@link ITApplication#getSerialNumber()}, {@link ITApplication#getProductId()}
	 * @return System ID
	 */
	public String getSystemId();
	
	/**
	 * Returns application certificate
	 * @return Certificate
	 */
	public X509Certificate getCertificate();
}
