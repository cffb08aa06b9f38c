package com.milerio.license.moas;

import com.milerio.commons.app.ITApplication;
import com.milerio.commons.logger.ILogger;
import com.milerio.license.ILicense;
import com.milerio.license.util.Base64;
import com.milerio.license.util.Base64DecoderException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * MOASLicense implementation.
 */
public class MOASLicense implements ILicenseMOAS {

    /**
     * Pointer to the application instance
     */
    private ITApplication m_application;

    /**
     * Pointer to logger
     */
    private ILogger m_logger = null;

    /**
     * License expiration date, or a negative number in the case one of the
     * following cases are detected:
     * 
     * <pre>
     *    -1  License key not validated yet  
     *    -2  No license key, or error while validating  
     *    -3  Validation requested without license key  
     * </pre>
     */
    private long m_lExpirationDate;

    /**
     * License key.
     */
    private String m_sLicenseKey;

    /**
     * Licensee ID (name of the licensee) if assigned to a specific ID otherwise
     * null.
     */
    private String m_sLicensee;

    /**
     * Handles licenses settings if it is available, otherwise null
     */
    private String m_sSettings;

    /**
     * Handles auxiliary communication with the web
     */
    private MOASCommunication m_communication;

    /**
     * Handles validation of the license key
     */
    private MOASLicenseValidator m_validator;

    /**
     * Type of the license (77 for a web license, 70 for a file license)
     */
    private int m_nLicenseType;

    /**
     * Creates a new instance of this license handling
     * 
     * @param application Pointer to the application instance
     * @param logger Pointer to logger or null if any debug logging is not
     *            needed.
     */
    public MOASLicense(ITApplication application, ILogger logger) {
        this.trace("LIC: MOASLicense");

        m_application = application;
        m_logger = logger;
        // -2 means no license key, as listed above m_lExpirationDate.
        m_lExpirationDate = -2L;
        m_sSettings = null;
        m_sLicenseKey = null;
        m_sLicensee = null;
        m_communication = null;
        m_validator = null;
        // A new instance counts as a web license until a file load sets 70.
        m_nLicenseType = 77;
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        MOASLicense moasLic = null;

        try {
            final Properties props = new Properties();
            // args[0] is a properties file that supplies every product value and the server
            // settings.
            props.load(new FileInputStream(args[0]));

            moasLic = new MOASLicense(new ITApplication() {

                @Override
                public int getProductId() {
                    return Integer.parseInt(props.getProperty("product.id"));
                }

                @Override
                public int getProductKind() {
                    return Integer.parseInt(props.getProperty("product.kind"));
                }

                @Override
                public String getProductName() {
                    return props.getProperty("product.name");
                }

                @Override
                public String getProductFolderName() {
                    return props.getProperty("product.namefriendly");
                }

                @Override
                public String getProductVersion() {
                    return props.getProperty("product.version");

                }

                @Override
                public String getSystemId() {
                    return props.getProperty("system.id");
                }

                @Override
                public String getDeviceId_2() {
                    return null;
                }

                @Override
                public String getSerialNumber() {
                    return null;
                }

                @Override
                public String getImeiNumber() {
                    return null;
                }

                @Override
                public X509Certificate getCertificate() {
                    X509Certificate certificate;
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(props
                                .getProperty("product.certificate")));
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        certificate = (X509Certificate) certFactory
                                .generateCertificate(bais);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        certificate = null;
                    }
                    return certificate;
                }

            }, null);

            moasLic.retrieveLicenseKeyFromWeb(props.getProperty("moas.url"),
                    props.getProperty("product.activationKey"));
            moasLic.validate(new ILicense.ValidationListener() {

                @Override
                public void onValidation(ILicense<?> license, String sMessage, Throwable ex) {
                    long expirationDate = license.getExpirationDate();
                    if (expirationDate <= 0) {
                        System.err.println("Error while getting the license: " + sMessage);
                        if (ex != null)
                            ex.printStackTrace();
                    } else {
                        if (sMessage != null) {
                            try {
                                // On success the message is Base64-decoded before printing. If
                                // decoding fails, the raw text is printed.
                                sMessage = new String(Base64.decode(sMessage));
                            } catch (Base64DecoderException ex2) {
                                ex2.printStackTrace();
                            }
                        }
                        System.out.println("Expiration date: " + license.getExpirationDate() + " ==> " + sMessage);
                    }
                }
            });

        } catch (Throwable ex) {
            ex.printStackTrace();
            if (ex instanceof MOASException) {
                MOASException moas = (MOASException) ex;
                System.err.println("Server response: " + moas.getServerResponse());
            }
            return;
        } finally {
            if (moasLic != null)
                moasLic.dispose();
        }
    }

    /**
     * Stores the license key in raw format (not hashed).
     * 
     * @param licenseKey The license key to be stored.
     */
    @Override
    public void set(String licenseKey) {
        this.m_sLicenseKey = licenseKey;
        // A new key always drops the cached result. A non-null key gives -1 (not validated yet),
        // null gives -2.
        m_lExpirationDate = licenseKey == null ? -2L : -1L;
        trace("LIC: MOASLicense.set: licenseKey='%s'", m_sLicenseKey == null ? "null" : "***");
        trace("LIC: MOASLicense.set: expirationDate='%d'", m_lExpirationDate);
    }

    /**
     * Returns the raw (not hashed) license key for display purpose.
     * 
     * @return The license key, or null.
     */
    @Override
    public String get() {
        return m_sLicenseKey;
    }

    /**
     * Set the licensee ID of the licensee (name of the licensee like 'company
     * name').
     * 
     * @param sLicensee Licensee identifier (name of the licensee like 'company
     *            name').
     */
    @Override
    public void setLicensee(String sLicensee) {
        m_sLicensee = sLicensee;
    }

    /**
     * Returns the licensee ID (name of the licensee like 'company name') or
     * null if the license is assigned to a device ID.
     * 
     * @return The licensee ID (name of the licensee like 'company name') or
     *         null
     */
    @Override
    public String getLicensee() {
        return m_sLicensee;
    }

    /**
     * Returns the application instance for validation purpose.
     * 
     * @return The supplied application instance.
     */
    @Override
    public ITApplication getApplication() {
        return m_application;
    }

    /**
     * Validates the current license key. If the license is already validated a
     * cached value will be returned.
     * 
     * @return False if there is no license key, true otherwise
     */
    @Override
    public boolean validate(ILicense.ValidationListener listener) {
        boolean bRet = true;

        // Only a positive date is treated as a cached success. -1, -2 and -3 all lead to a fresh
        // attempt.
        if (m_lExpirationDate > 0)
            listener.onValidation(this, "Cached license", null);
        else {
            if (m_sLicenseKey == null) {
                // The only case that returns false. Validation errors still return true and are
                // reported through the listener.
                m_lExpirationDate = -3L;
                trace("LIC: MOASLicense.validate: licenseKey='null'");
                trace("LIC: MOASLicense.validate: expirationDate='%d'", m_lExpirationDate);
                listener.onValidation(this, "No license key", null);
                bRet = false;
            } else {
                try {
                    // The device flag is recomputed from the licensee here: empty or null means a
                    // device license. This replaces the flag taken from the file in
                    // loadLicenseKeyFromFile.
                    updateValidatorInstance(m_sLicensee, m_sLicensee == null || m_sLicensee.length() == 0);
                    m_lExpirationDate = m_validator.validate(m_sLicenseKey);
                    trace("LIC: MOASLicense.validate: licenseKey='%s'", "***");
                    trace("LIC: MOASLicense.validate: expirationDate='%d'", m_lExpirationDate);
                    String sDetail;
                    // A negative result from the validator means invalid. The web settings text is
                    // shown only for a valid key, and only after a web retrieval has set it.
                    if (m_lExpirationDate < 0)
                        sDetail = "Invalid MOAS license key";
                    else if (m_sSettings != null)
                        sDetail = m_sSettings;
                    else
                        sDetail = "Valid MOAS license key";
                    listener.onValidation(this, sDetail, null);
                } catch (Throwable ex) {
                    // Any throwable becomes -2 and goes to the listener instead of being rethrown.
                    m_lExpirationDate = -2L;
                    trace("LIC: MOASLicense.validate(Throwable): expirationDate='%d'", m_lExpirationDate);
                    listener.onValidation(this, "Error while validating the license key", ex);
                }
            }
        }

        return bRet;
    }

    /**
     * Retrieves a new license key from the web based on the given activation
     * key and the system ID of the product, using default contact data. The
     * settings are stored internally.
     * 
     * @param serverUrl URL of the server. e.g.:
     *            "http://server/alpha-toasxml"
     * @param activationKey Product activation key
     */
    public void retrieveLicenseKeyFromWeb(String serverUrl, String activationKey) throws Exception {
        // Fixed placeholder contact data for activation without user details.
        retrieveLicenseKeyFromWeb(serverUrl, activationKey, "noreply@mail.example", "No company", "No state", "No city", "9999");
    }

    /**
     * Retrieves a new license key from the web based on the given activation
     * key and the system ID of the product. The settings are stored
     * internally.
     * 
     * @param serverUrl URL of the server. e.g.
     *            http://server/alpha-toasxml
     * @param activationKey Product activation key
     * @param email The email address
     * @param company The company name
     * @param country The country
     * @param city The city
     * @param zip The ZIP code
     * @return The license key received from the server. Throws a
     *         MOASException if the server rejects the request
     */
    @Override
    public String retrieveLicenseKeyFromWeb(String serverUrl, String activationKey, String email, String company, String country, String city, String zip) throws MOASException {
        // The type is set before the request, so it stays 77 even if the request fails.
        m_nLicenseType = 77;

        // Created once and reused for later requests until dispose() releases it.
        if (m_communication == null)
            m_communication = new MOASCommunication(m_application);

        // Retrieving request for license
        MOASRequestBuilder rb = m_communication.getRequestBuilder();
        MOASRequestBuilder.MOASRequest request = rb.getActivationRequest(activationKey, email, company, country, city, zip);

        // Communicating with the web
        MOASCommunication.MOASResponse response = m_communication.execute(serverUrl, request);
        // A result response means the server rejected the request. Its message travels in the
        // exception as the server response. Any other response type is assumed to carry a license.
        if (response instanceof MOASCommunication.MOASResponseResult) {
            MOASCommunication.MOASResponseResult result = (MOASCommunication.MOASResponseResult) response;
            throw new MOASException("Request rejected by server", result.getMessage());
        }
        MOASCommunication.MOASResponseLicense validResponse = (MOASCommunication.MOASResponseLicense) response;

        // Settings are kept for the message in validate(). set() also resets the expiration state
        // to -1.
        m_sSettings = validResponse.getSettings();
        set(validResponse.getLicenseKey());

        return get();
    }

    /**
     * Retrieves a hashed license key from a XML file.
     * 
     * <p/>
     * The licensee is read from the XML file, if available.
     * 
     * @param sFilename XML file name of the local XML file (e.g.
     *            "C:\\Documents and Settings\\...\\license.xml")
     * @return The hashed license key if available, otherwise null
     */
    @Override
    public String loadLicenseKeyFromFile(String sFilename) throws MOASException {
        return loadLicenseKeyFromFile(MOASFile.create(m_application, sFilename, m_logger));
    }

    /**
     * Retrieves a hashed license key from an automatic created MOASFile.
     * 
     * <p/>
     * The licensee is read from the XML file, if available.
     * 
     * @param moasFile The reference to the MOASFile
     * @return The hashed license key if available, otherwise null.
     */
    @Override
    public String loadLicenseKeyFromFile(MOASFile moasFile) throws MOASException {
        // Set to 70 even when the file holds no key.
        m_nLicenseType = 70;

        // Load the license key from the file
        String sKeyHashed = moasFile.loadLicense();
        trace("LIC: MOASLicense.loadLicenseKeyFromFile: license key ='%s'", sKeyHashed == null ? "null" : "***");
        if (sKeyHashed == null)
            trace("LIC: MOASLicense.loadLicenseKeyFromFile: Error='%s'", moasFile.getError());
        // Update the licensee
        m_sLicensee = moasFile.getLicensee();
        // The file's device flag is applied now, but validate() recomputes it from the licensee.
        updateValidatorInstance(m_sLicensee, moasFile.isDeviceLicense());
        set(sKeyHashed);

        return get();
    }

    /**
     * Updates and keeps the instance of the validator with the given licensee
     * and the given SystemID status.
     * 
     * @param sLicensee Licensee ID (name of the licensee) if assigned to a
     *            specific ID otherwise null
     * @param bIsDevice True if the license is assigned to a devide (license has
     *            to be validated with a SystemID, false otherwise
     */
    private void updateValidatorInstance(String sLicensee, boolean bIsDevice) {
        // The validator is created lazily and reused; each call only updates licensee and device
        // status.
        if (m_validator == null)
            m_validator = new MOASLicenseValidator(m_application, m_logger);

        m_validator.setLicensee(sLicensee);
        m_validator.setSystemIdAvailable(bIsDevice);
    }

    /**
     * Returns the type of this license. <br/>
     * <br/>
     * According to the underlying retrieving source (web or file), this method
     * returns <br/>
     * <ul>
     * <li>77 - for the <b>web</b> license type (also the initial value)</li>
     * <li>70 - for the <b>file</b> license type</li>
     * </ul>
     * 
     * @return the type of this license
     */
    @Override
    public int getType() {
        return m_nLicenseType;
    }

    /**
     * Returns the expiration date <b>if</b> the license was validated	
	 * before (see {@link com.milerio.license.moas.MOASLicense#validate}
     * 
     * @return The expiration date of the license regardless of its state
     */
    @Override
    public long getExpirationDate() {
        // Negative values are the state codes -1, -2 and -3 rather than dates.
        return m_lExpirationDate;
    }

    /**
     * Disposes allocated system resources.
     */
    @Override
    public void dispose() {
        // Safe to call more than once. Only the communication object is released; the validator
        // stays.
        if (m_communication != null) {
            m_communication.dispose();
            m_communication = null;
        }
    }

    /**
     * Returns a string representation of this instance.
     * 
     * @return A string representation
     */
    @Override
    public String toString() {
        return "MOAS{" + m_lExpirationDate + m_sLicenseKey + "}";
    }

    /**
     * @param sText
     */
    public void trace(String sText) {
        if (m_logger != null)
            m_logger.trace(sText);
    }

    /**
     * @param sText
     * @param args
     */
    public void trace(String sText, Object... args) {
        if (m_logger != null)
            m_logger.trace(sText, args);
    }
}
// EOF
