package com.milerio.license.moas;

import com.milerio.commons.app.ITApplication;
import com.milerio.commons.logger.ILogger;
import com.milerio.commons.xml.XMLFileBase;
import com.milerio.commons.xml.XMLFileException;
import com.milerio.license.ILicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Offer the ability of accessing a MOAS license file (XML file).
 */
public class MOASFile extends XMLFileBase {
    /**
     * Action modes (FSM)
     */
    private enum E_Mode {
        /**
         * Invalid mode (undefined)
         */
        MODE_INVALID,

        /**
         * Get the license from the license xml file
         */
        MODE_GETLICENSE,

        /**
         * Find if corresponding product description exists
         */
        MODE_FINDPRODUCT
    }

    /**
     * Reported to XMLFileBase through getVersionNeeded() as the file version this parser needs.
     */
    private static final double VERSION_APP = 1.0;

    /* Tag IDs of the XML license file */
    /**
     * Root element
     */
    private static final int TAG_ROOT = 0;

    /**
     * The license list tag
     */
    private static final int TAG_LICENSES = 1;

    /**
     * The license tag
     */
    private static final int TAG_LICENSE = 2;

    /* Attribute names of the XML license file */
    private static final String ATTR_LICENSES_PRODUCT = "product";
    /**
     * Both product and kind on a licenses tag must equal the application's values before any
     * license entry inside it is read.
     */
    private static final String ATTR_LICENSES_KIND = "kind";
    private static final String ATTR_LICENSE_DEVICE_ID = "device_id";
    private static final String ATTR_LICENSE_LICENSEE_ID = "licensee_id";
    private static final String ATTR_LICENSE_HASH = "hash";

    /**
     * Pointer to a application instance
     */
    private ITApplication m_app;

    /**
     * Current parse mode (FSM)
     */
    private E_Mode m_eModeParse;

    /**
     * The file name of the license file
     */
    private String m_sFileName;

    /**
     * The MileRio hash license key
     */
    private String m_sLicenseKey;

    /**
     * The licensee ID if the license was issued for a specific licensee ID
     */
    private String m_sLicensee;

    /**
     * True if the right license was found, false otherwise
     */
    private boolean m_bLicenseFound;

    /**
     * True if the license is a device license, false if the license is a
     * licensee license
     */
    private boolean m_bDeviceLicense;

    /**
     * True if the right product was found, false otherwise
     */
    private boolean m_bProductFound;

    /**
     * Creates a new license file parser.
     * 
     * @param app the application instance
     * @param sFileName the XML file name
     * @param logger a new logger instance.
     */
    protected MOASFile(ITApplication app, String sFileName, ILogger logger) {
        super(logger);
        m_app = app;
        m_sFileName = sFileName;
    }

    /**
     * Creates a new license file parser.
     * 
     * @param app the application instance
     * @param sFileName The full path to the XML license file
     * @param logger A logger instance
     * @return The new MOASFile instance
     */
    public static MOASFile create(ITApplication app, String sFileName, ILogger logger) {
        // reset() has to run before first use. Without it m_bDeviceLicense would keep its Java
        // default of false, and a file with no matching entry would report a licensee license.
        MOASFile moasFile = new MOASFile(app, sFileName, logger);
        moasFile.reset();
        return moasFile;
    }

    /**
     * Loads the hashed license key for the current device from the license file
     * which was set with the constructor.
     * 
     * @return the hashed license key, or null, if the key is not available.
     */
    public String loadLicense() {
        return loadLicense(m_sFileName);
    }

    /**
     * Loads the hashed license key for the current device from the specified
     * license file.
     * 
     * @param sFile The the license file name to open
     * @return The hashed license key, or null, if the key is not available.
     */
    public String loadLicense(String sFile) {
        String sKey = null;

        trace("LIC: MOASFile.loadLicense: IN");

        try {
            // The mode must be set before load(), because parseRoot picks the licenses handler
            // from getMode(). The found flags are not cleared here. Once a license has been found,
            // a later load on the same instance skips every licenses tag and returns the key kept
            // from before.
            setMode(E_Mode.MODE_GETLICENSE);
            load(sFile);
            // A file that parses but has no matching entry returns null and sets no error text.
            if (isLicenseFound()) {
                sKey = getLicenseKey();
                trace("LIC: MOASFile.loadLicense: key='%s'", sKey == null ? "null" : "***");
            }
        } catch (XMLFileException ex) {
            // Parse failures are not thrown to the caller. They return null and leave the message
            // for getError().
            sKey = null;
            setError("Error occurred: " + ex.getMessage() + "\n");
        }

        trace("LIC: MOASFile.loadLicense: OUT");

        return sKey;
    }

    /**
     * Checks, if the corresponding product description for a product exists, if
     * there is no license for this product.
     * 
     * @param sFile The the license file name to open
     * @return True if the product was found, false otherwise
     */
    public boolean findProduct(String sFile) {
        boolean bProductFound = false;

        trace("LIC: MOASFile.findProduct: IN");

        try {
            setMode(E_Mode.MODE_FINDPRODUCT);
            load(sFile);
            // No license entry is needed here; only a licenses tag with this product and kind.
            bProductFound = isProductFound();
            trace("LIC: MOASFile.findProduct: bProductFound='%b'", bProductFound);
        } catch (XMLFileException ex) {
            bProductFound = false;
            setError("Error occurred: " + ex.getMessage() + "\n");
        }

        trace("LIC: MOASFile.findProduct: OUT");

        return bProductFound;
    }

    /**
     * @see com.milerio.commons.xml.XMLFileBase#reset()
     */
    @Override
    protected void reset() {
        // Until a license entry matches, the file counts as a device license. Callers read
        // isDeviceLicense() even when no key was found.
        m_bLicenseFound = false;
        m_bDeviceLicense = true;
        m_bProductFound = false;
        m_sLicenseKey = null;
        m_sLicensee = null;
        super.reset();
    }

    /**
     * Parse the XML file starting at the 'license_file' root tag.
     * 
     * @throws XMLFileException
     * 
     * @see com.milerio.commons.xml.XMLFileBase#parseRoot(org.xmlpull.v1.XmlPullParser)
     */
    @Override
    protected void parseRoot(XmlPullParser xmlReader) throws XMLFileException {
        boolean bExit;

        trace("LIC: MOASFile.parseRoot: IN");

        // Reads the root's children until the root's own END_TAG. Each child START_TAG is either
        // parsed or skipped whole, so the first END_TAG this loop sees belongs to the root.
        try {
            bExit = false;
            int eventType = xmlReader.getEventType();
            while (!bExit && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xmlReader.next();

                switch (eventType) {
                    case (XmlPullParser.START_TAG): {
                        /* Tag opened */
                        int nTag = getTagIndex(xmlReader);
                        E_Mode eMode = getMode();

                        // Once the current mode's search has succeeded, later licenses tags are
                        // skipped. The first matching tag in document order wins.
                        if ((nTag == TAG_LICENSES) && !isEndCriterionFound(eMode)) {
                            switch (eMode) {
                                case MODE_FINDPRODUCT:
                                    parseLicensesForProduct(xmlReader);
                                    break;

                                // MODE_GETLICENSE and MODE_INVALID both end up here.
                                default:
                                    parseLicenses(xmlReader);
                                    break;
                            }
                            trace("LIC: MOASFile.parseRoot: tag 'licenses' found");
                        } else {
                            /* Skip unknown tags */
                            skipTag(xmlReader);
                            trace("LIC: MOASFile.parseRoot: other tag found");
                        }

                        break;
                    }

                    case (XmlPullParser.END_TAG): {
                        bExit = true;
                        break;
                    }
                }
            }
        } catch (XmlPullParserException ex) {
            throw new XMLFileException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new XMLFileException(ex.getMessage(), ex);
        }

        trace("LIC: MOASFile.parseRoot: OUT");
    }

    /**
     * @param xmlReader XML file parser instance
     * @throws XMLFileException
     */
    private void parseLicenses(XmlPullParser xmlReader) throws XMLFileException {
        // A non-numeric product attribute leaves product 0, and a non-numeric kind leaves kind 1.
        // For example, kind="x" still matches an application whose kind is 1.
        int nProduct = 0;
        int nKind = 1;

        trace("LIC: MOASFile.parseLicenses: IN");

        try {
            try {
                String sProduct = getAttributeValue(xmlReader, ATTR_LICENSES_PRODUCT, "0");
                nProduct = Integer.parseInt(sProduct);
            } catch (NumberFormatException ex) {
                /* Ignore */
            }
            trace("LIC: MOASFile.parseLicensesForProduct: product=%d", nProduct);

            try {
                String sKind = getAttributeValue(xmlReader, ATTR_LICENSES_KIND, "1");
                nKind = Integer.parseInt(sKind);
            } catch (NumberFormatException ex) {
                /* Ignore */
            }
            trace("LIC: MOASFile.parseLicenses: nKind=%d", nKind);

            // A licenses tag for another product or kind is skipped with all its license entries.
            if (nProduct == m_app.getProductId() && (nKind == m_app.getProductKind())) {
                boolean bExit = false;
                // The parser is still on the licenses START_TAG, so the loop starts before its
                // first child.
                int eventType = xmlReader.getEventType();
                while (!bExit && eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xmlReader.next();

                    switch (eventType) {
                        case (XmlPullParser.START_TAG): {
                            /* Tag opened */
                            if (getTagIndex(xmlReader) == TAG_LICENSE && !isLicenseFound()) {
                                parseLicense(xmlReader);
                                trace("LIC: MOASFile.parseLicenses: tag 'license' found");
                            } else {
                                /* Ignore unknown tags */
                                skipTag(xmlReader);
                                trace("LIC: MOASFile.parseLicenses: other tag found");
                            }
                            break;
                        }

                        // Every child is consumed by parseLicense or skipTag, so this END_TAG
                        // closes the licenses tag itself.
                        case (XmlPullParser.END_TAG): {
                            bExit = true;
                            break;
                        }
                    }
                }
            } else {
                skipTag(xmlReader);
            }
        } catch (XmlPullParserException ex) {
            throw new XMLFileException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new XMLFileException(ex.getMessage(), ex);
        }

        trace("LIC: MOASFile.parseLicenses: OUT");
    }

    /**
     * 
     * @param xmlReader XML file parser instance
     */
    private void parseLicensesForProduct(XmlPullParser xmlReader) throws XMLFileException {
        int nProduct = 0;
        int nKind = 1;

        trace("LIC: MOASFile.parseLicensesForProduct: IN");

        try {
            String sProduct = getAttributeValue(xmlReader, ATTR_LICENSES_PRODUCT, "0");
            nProduct = Integer.parseInt(sProduct);
        } catch (NumberFormatException ex) {
            /* Ignore */
        }
        trace("LIC: MOASFile.parseLicensesForProduct: product=%d", nProduct);

        try {
            String sKind = getAttributeValue(xmlReader, ATTR_LICENSES_KIND, "1");
            nKind = Integer.parseInt(sKind);
        } catch (NumberFormatException ex) {
            /* Ignore */
        }
        trace("LIC: MOASFile.parseLicenses: nKind=%d", nKind);

        if (nProduct == m_app.getProductId() && (nKind == m_app.getProductKind())) {
            setProductFound(true);
            trace("LIC: MOASFile.parseLicensesForProduct: product found");
        }

        // The whole licenses element is consumed, matched or not, so parseRoot's loop continues
        // with the next sibling.
        skipTag(xmlReader);

        trace("LIC: MOASFile.parseLicensesForProduct: OUT");
    }

    /**
     * 
     * @param xmlReader
     */
    private void parseLicense(XmlPullParser xmlReader) throws XMLFileException {
        String sDeviceId;
        String sLicenseeId;

        trace("LIC: MOASFile.parseLicense: IN");

        sDeviceId = getAttributeValue(xmlReader, ATTR_LICENSE_DEVICE_ID, "");
        trace("LIC: MOASFile.parseLicense: device='%s'", sDeviceId);

        // Used only for the trace. Matching goes through isDeviceIdOfCurrentDevice.
        String sSystemId = m_app.getSystemId();
        trace("LIC: MOASFile.parseLicense: systemid='%s'", sSystemId);

        sLicenseeId = getAttributeValue(xmlReader, ATTR_LICENSE_LICENSEE_ID, "");
        trace("LIC: MOASFile.parseLicense: licensee='%s'", sLicenseeId);

        // An entry applies if its device_id matches this device, or if it carries any non-empty
        // licensee_id. The licensee value is only recorded, never compared.
        boolean bDeviceFound = isDeviceIdOfCurrentDevice(sDeviceId);
        boolean bLicenseeFound = isLicenseeFound(sLicenseeId);

        if (bDeviceFound || bLicenseeFound) {
            String sHash = getAttributeValue(xmlReader, ATTR_LICENSE_HASH, "");
            trace("LIC: MOASFile.parseLicense: hash='%s'", sHash.length() > 0 ? "***" : "");

            // An applicable entry with an empty or missing hash is ignored, and the search goes on
            // with the next entry.
            if (sHash.length() > 0) {
                trace("LIC: MOASFile.parseLicense: license found");
                setLicenseFound(true);
                setLicenseKey(sHash);
                // If the device matched, this is a device license, even when a licensee_id is also
                // present. The licensee is stored in either case, possibly as "".
                setDeviceLicense(bDeviceFound);
                setLicensee(sLicenseeId);
            }
        }

        // Moves past the end of this license element so the caller's loop sees the next sibling.
        skipTag(xmlReader);

        trace("LIC: MOASFile.parseLicense: OUT");
    }

    private boolean isLicenseeFound(String sLicenseeId) {
        return (sLicenseeId != null) && (!sLicenseeId.equals(""));
    }

    /**
     * Returns true if the given system id is from the same device like this one.
     * The system id should be the IMEI number for mobile devices, the serial
     * number or device2 id for desktop devices.
     */
    private boolean isDeviceIdOfCurrentDevice(String sDeviceIdFile) {
        // The file value must equal one of IMEI, serial number or the second device id exactly. A
        // null id on the application side never matches.
        String sImei = m_app.getImeiNumber();
        String sSerial = m_app.getSerialNumber();
        String sDeviceId = m_app.getDeviceId_2();

        boolean bFound = sImei != null && sImei.equals(sDeviceIdFile);
        bFound = bFound || (sSerial != null && sSerial.equals(sDeviceIdFile));
        bFound = bFound || (sDeviceId != null && sDeviceId.equals(sDeviceIdFile));
        return bFound;
    }

    /**
     * Returns true if the search of the given mode has already succeeded.
     */
    private boolean isEndCriterionFound(E_Mode eMode) {
        // MODE_INVALID never ends the search.
        boolean bEndCriterionFound;

        switch (eMode) {
            case MODE_FINDPRODUCT:
                bEndCriterionFound = isProductFound();
                break;

            case MODE_GETLICENSE:
                bEndCriterionFound = isLicenseFound();
                break;

            default:
                bEndCriterionFound = false;
                break;
        }

        return bEndCriterionFound;
    }

    /**
     * Initialize tag map and list.
     */
    @Override
    protected void initTagMap() {
        // getTagIndex resolves element names through this map. Names not listed here are skipped
        // by the parse loops.
        addTag("license_file", TAG_ROOT);
        addTag("milerio_license_list", TAG_LICENSES);
        addTag("license", TAG_LICENSE);
    }

    /**
     * Returns required version for this license file.
     * 
     * @see com.milerio.commons.xml.XMLFileBase#getVersionNeeded()
     */
    @Override
    protected double getVersionNeeded() {
        return VERSION_APP;
    }

    /**
     * Returns the root tag.
     * 
     * @see com.milerio.commons.xml.XMLFileBase#getTagRoot()
     */
    @Override
    protected int getTagRoot() {
        return TAG_ROOT;
    }

    /**
     * @return the hashed license key.
     */
    private String getLicenseKey() {
        return m_sLicenseKey;
    }

    /**
     * Store the hashed license key.
     * 
     * @param hash Hashed license key.
     */
    private void setLicenseKey(String hash) {
        this.m_sLicenseKey = hash;
    }

    /**
     * @return the licensee (maybe 'null').
     */
    public String getLicensee() {
        return m_sLicensee;
    }

    /**
     * Store licensee.
     * 
     * @param licensee Licensee identification string.
     */
    private void setLicensee(String licensee) {
        this.m_sLicensee = licensee;
    }

    /**
     * @return True is license was found.
     */
    public boolean isLicenseFound() {
        return m_bLicenseFound;
    }

    /**
     * Store state of license found.
     * 
     * @param licenseFound indoicate if the license was found or not.
     */
    private void setLicenseFound(boolean licenseFound) {
        this.m_bLicenseFound = licenseFound;
    }

    /**
     * @return true if license is a device license.
     */
    public boolean isDeviceLicense() {
        return m_bDeviceLicense;
    }

    /**
     * Store device license state.
     * 
     * @param deviceLicense indicates if this is a device license.
     */
    private void setDeviceLicense(boolean deviceLicense) {
        this.m_bDeviceLicense = deviceLicense;
    }

    /**
     * @return True if product was found.
     */
    public boolean isProductFound() {
        return m_bProductFound;
    }

    /**
     * Store state of product found.
     * 
     * @param productFound indoicate if the product was found or not.
     */
    private void setProductFound(boolean productFound) {
        this.m_bProductFound = productFound;
    }

    /**
     * @return License file name.
     */
    public String getLicenseFileName() {
        return m_sFileName;
    }

    /**
     * Store licence file name.
     * 
     * @param fileName License file name to be used.
     */
    public void setLicenseFileName(String fileName) {
        this.m_sFileName = fileName;
    }

    /**
     * Returns current mode.
     * 
     * @return Mode.
     */
    protected E_Mode getMode() {
        return m_eModeParse;
    }

    /**
     * Store mode of search engine.
     * 
     * @param modeParse Mode to be used.
     */
    protected void setMode(E_Mode modeParse) {
        this.m_eModeParse = modeParse;
    }

    /**
     * Return true if a license file was set and exists.
     */
    public boolean isLicenseFileAvailable() {
        // False for a null name. Only existence is checked, not readability.
        return m_sFileName != null && new File(m_sFileName).exists();
    }

    /**
     * For testing.
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {

            ITApplication app;
            String sSystemId, sFileCertificate, sFileLicense;
            String serverURL = "https://moas.example/moas/toas-01.ashx";

            sSystemId = "816f7f3b6d0c386f";
            sFileCertificate = "CERT.RSA";
            sFileLicense = "test_license.xml";

            int nProductId = 5010;

            app = new ITApplication() {

                private int productId;
                private X509Certificate certificate;
                private String systemId;

                @Override
                public String getProductVersion() {
                    return "0.0.1";
                }

                @Override
                public String getSystemId() {
                    return systemId;
                }

                @Override
                public String getDeviceId_2() {
                    return null;
                }

                @Override
                public String getSerialNumber() {
                    return getSystemId();
                }

                @Override
                public String getImeiNumber() {
                    return null;
                }

                @Override
                public String getProductName() {
                    return "TOASTest";
                }

                @Override
                public String getProductFolderName() {
                    return "TOAS Test";
                }

                @Override
                public int getProductKind() {
                    return 1;
                }

                @Override
                public int getProductId() {
                    return productId;
                }

                @Override
                public X509Certificate getCertificate() {
                    return certificate;
                }

                public ITApplication init(int nProductId, String sSystemId, String sCertificate)
                        throws Exception {
                    this.systemId = sSystemId;
                    this.productId = nProductId;

                    // Loading the certificate
                    this.certificate = MOASLicenseValidator
                            .loadCertificate(new FileInputStream(sCertificate));

                    return this;
                }
            }.init(nProductId, sSystemId, sFileCertificate);

            // Passes a null logger.
            MOASFile license = create(app, sFileLicense, null);
            String sKey = license.loadLicense();
            if (sKey == null) {
                System.out.println("No valid license!\n");
                System.err.println(license.getError());
            } else {
                System.out.println("Hashed license key: '" + sKey + "'");
            }

            MOASLicense moasLic = new MOASLicense(app, null);
            sKey = moasLic.loadLicenseKeyFromFile(sFileLicense);
            // Falls back to web activation only when the file gives no key.
            if (sKey == null)
                moasLic.retrieveLicenseKeyFromWeb(serverURL, "DADE");
            moasLic.validate(new ILicense.ValidationListener() {

                @Override
                public void onValidation(ILicense<?> license, String sMessage, Throwable ex) {
                    long expirationDate = license.getExpirationDate();
                    if (expirationDate <= 0) {
                        System.err.println("Error while getting the license: " + sMessage);
                        if (ex != null)
                            ex.printStackTrace();
                    } else {
                        System.out.println("Expiration date: [" + new Date(expirationDate).toString() + "] ==> " + sMessage);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
// EOF
