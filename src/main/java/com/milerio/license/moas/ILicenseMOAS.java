package com.milerio.license.moas;

import com.milerio.commons.app.ITApplication;
import com.milerio.license.ILicense;

/**
 * Interface to MOAS license
 */
public interface ILicenseMOAS extends ILicense<String> {

	/**
	 * Load MOAS license key
	 * 
	 * @param applicationKey the application key
	 * @param email the email for sending the license key
	 * @param country the country
	 * @param organization the organization
	 * @param location the location
	 * @param postalCode postal code
	 * @param systemId the system id
	 * @return license key
	 * @throws MOASException if error occurred
	 */
	public String retrieveLicenseKeyFromWeb(String applicationKey, String email, String country, String organization, String location,
			String postalCode, String systemId) throws MOASException;

	/**
	 * @return the application object
	 */
	public ITApplication getApplication();

	/**
	 * @param moasLicense the license key to set
	 */
	public void set(String moasLicense);

	/**
	 * Load MOAS license key from given file
	 * 
	 * @param moasFileName the file to load
	 * @return the loaded license key
	 * @throws MOASException if error occurred
	 */
	public String loadLicenseKeyFromFile(String moasFileName) throws MOASException;

	/**
	 * Load MOAS license key from given file
	 * 
	 * @param moasFile the file to load
	 * @return the loaded license key
	 * @throws MOASException if error occurred
	 */
	public String loadLicenseKeyFromFile(MOASFile moasFile) throws MOASException;

	/**
	 * @return the licensee
	 */
	public String getLicensee();

	/**
	 * Set licensee
	 * 
	 * @param licensee the licensee to set
	 */
	public void setLicensee(String licensee);

}
