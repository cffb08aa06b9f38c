package com.milerio.license.moas;

import com.milerio.commons.app.ITApplication;
import com.milerio.commons.logger.ILogger;
import com.milerio.license.util.Base64;
import com.milerio.license.util.Base64DecoderException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * This class validates a license key and returns its expiration date.
 */
public class MOASLicenseValidator {
   
    
    /** Date format for the expiration date of licenses */
    protected static final SimpleDateFormat DATE_FORMAT_EXPIRED = new SimpleDateFormat("MMyydd", Locale.GERMANY);

    
    /** Length of the expiration date */
    private final static int LENGTH_DATE = 6;

    
    /** Logger to provide status and error messages */
    protected ILogger m_logger = null; 
    
    /** Application */
    private ITApplication m_app;
        
    
    /** Flag indicating that the system id is available */
    private boolean m_bSystemIdAvailable;
    
    /** Override the licensee received from the application */
    private String m_sLicensee;
    

    /**
     * Initializes a new validator for the provided application and logger. 
     */
    public MOASLicenseValidator(ITApplication application, ILogger logger)
    {
        // The validator starts in system ID mode. The licensee override is only consulted after
        // setSystemIdAvailable(false).
        m_app = application;
        m_logger = logger;
        m_bSystemIdAvailable = true;
        m_sLicensee = null;  
    }
    
    
    /**
     * Read a PKCS7 certificate from the jar files as X509Certificate.
     * 
     * @param sFileName file name of the PKCS7 certificate
     * 
     * @return a X509Certificate instance
     * 
     * @throws Exception
     */
    public static X509Certificate loadCertificateFromManifest(String sFileName) throws Exception
    {
        //Read the certificate from the file in the manifests
        InputStream pkcs7 =  MOASLicenseValidator.class.getResourceAsStream("/META-INF/" + sFileName);
        // getResourceAsStream returns null for a missing resource, so that case is turned into an
        // exception that names the file.
        if ( pkcs7 == null )
            throw new Exception("Unknown certificate file " + sFileName );
       
        return loadCertificate(pkcs7);
    }
    
    /**
     * Load a X509Certificate from the given input stream.
     * 
     * @param isPkcs7 input stream retrieved from a PKCS7 certificate file
     * 
     * @return a X509Certificate instance
     * 
     * @throws Exception
     */
    public static X509Certificate loadCertificate(InputStream isPkcs7 ) throws Exception
    {
        try
        {
	        // Create a certificate path
	        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
	        CertPath certPath = certFactory.generateCertPath(isPkcs7, "PKCS7");
	          
	        // Extract the certificate
	        List<? extends Certificate> certs = certPath.getCertificates();
	        // Only the first certificate of the PKCS7 path is returned, and the rest of the chain
	        // is ignored.
	        return (X509Certificate) certs.get(0);
        }
        finally 
        {
        	// The stream is closed even when parsing fails, so callers must not reuse it after
        	// this call.
        	isPkcs7.close();
        }
    }
    
    
    /**
     * Validates the license key and returns its expiration date or
     * -2 when the license is invalid. 
     * @param sLicenseKey
     * @return expiration date of the license, in milliseconds since January 1, 1970, or
     *         a negative number when the licence is invalid.
     */
    public long validate(String sLicenseKey )
    {
        // Check the license key
        if (sLicenseKey == null || sLicenseKey.length() < 10 )
            throw new InvalidParameterException("Invalid key");

        // Valid flag
        boolean bValid = true;
        // A decoded key holds the expiration date as its first LENGTH_DATE characters, in the form
        // "MMyydd", followed by the RSA signature. The date text is covered by the signature
        // through genLicenseData.
        String sExpirationDate = null;
            
        // Convert the license key
        try
        {
            // Convert the value
            final byte[] baLicenseKey = Base64.decode(sLicenseKey);
            
            // Extract the expiration date
            sExpirationDate = new String(baLicenseKey, 0, LENGTH_DATE);
            
            // Check if a override is available
            String sLicensee = getLicensee();

            // Validate the license
            if ( isSystemIdAvailable() )
            {
	            // The three identifiers are tried in this order, and the first one whose signature
	            // matches wins. The licensee override is not used in this branch.
	            bValid = checkLicense(baLicenseKey, sExpirationDate, m_app.getSystemId()); 
	            if ( !bValid )
	            	bValid = checkLicense(baLicenseKey, sExpirationDate, m_app.getDeviceId_2()); 
	            if ( !bValid )
	            	bValid = checkLicense(baLicenseKey, sExpirationDate, m_app.getSerialNumber()); 
	        }
	        else if ( sLicensee != null && !sLicensee.equals("") )
	         	bValid = checkLicense(baLicenseKey, sExpirationDate, sLicensee); 
	         else
	         	bValid = false;
        }
        catch(Base64DecoderException e)
        {
            // A malformed Base64 key counts as invalid instead of throwing, unlike a null key or
            // one shorter than 10 characters.
            bValid = false;
        }
        
        // Return the license expiration date or -2
        if ( bValid )
        {
            trace("LIC: MOASLicenseValidator.validate: license ok");
            // A correctly signed key whose date does not parse still returns -2. Example: the date
            // "061230" gives 30 June 2012 at midnight in the default time zone.
            return parseExpiration(sExpirationDate);
        }
        else
        {
            trace("LIC: MOASLicenseValidator.validate: license invalid");
            return -2;
        }
   }

    
    /**
     * Generate the data for the verification of the license 
     * 
     * @param sExpirationDate
     * @param sId
     * @return
     */
    private byte[] genLicenseData(String sExpirationDate, String sId) 
    { 
        // Generate the data 
        StringBuilder sbData = new StringBuilder();
        // The signed text is "Android Key [productId|productKind|date]id". For example, product
        // 12, kind 3, date "061230" and ID "ABC" give "Android Key [12|3|061230]ABC". Any change
        // to this layout makes every issued key fail verification.
        sbData.append("Android Key ");
        sbData.append("[").append(m_app.getProductId()).append("|").append(m_app.getProductKind()).append("|").append(sExpirationDate).append("]");
        sbData.append(sId);

        trace("LIC: MOASLicenseValidator.validate: license data='%s'", sbData.toString());
        trace("LIC: MOASLicenseValidator.validate: product ID='%d'", m_app.getProductId());
        trace("LIC: MOASLicenseValidator.validate: product kind='%d'", m_app.getProductKind());
        trace("LIC: MOASLicenseValidator.validate: expiration date='%s'", sExpirationDate);
        trace("LIC: MOASLicenseValidator.validate: system ID='%s'", m_app.getSystemId());
        trace("LIC: MOASLicenseValidator.validate: licensee='%s'", getLicensee());
        
        // Encode the data into an array of bytes
        byte[] abData;
        try
        {
            // Every Java platform must support UTF-8, so the empty fallback is not expected. Empty
            // data would simply fail verification.
            abData = sbData.toString().getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            abData = new byte[0];
        }
        
        // Return the data
        return abData;
    }


    /**
     * Validates the provided license.
     * @param baLicenseKey license key to validate
     * @param sExpirationDate expiration date
     * @param sId licensee 
     * @return true if the license is valid, or false otherwise
     */
    private boolean checkLicense(byte[] baLicenseKey, String sExpirationDate, String sId) 
    {
        // Generate the data
        byte[] baLicenseData = genLicenseData(sExpirationDate, sId);
        
        // Check the license
        return checkLicense(baLicenseKey, baLicenseData);
    }


    /**
     * Validates the provided license.
     * @param baLicenseKey license key to validate
     * @param baLicenseData licensee
     * @return true if the license is valid, or false otherwise
     */
    private boolean checkLicense(byte[] baLicenseKey, byte[] baLicenseData)
    {
        // Valid flag
        boolean bValid = false;
        
        try
        {
            // Create a signature object
            final String SIGNATURE_ALGORITM = "SHA1withRSA";
            Signature rsaSignature = Signature.getInstance(SIGNATURE_ALGORITM);
            // Verification uses the public key of the application's certificate. It skips the
            // first LENGTH_DATE bytes of the key, because those hold the date text and not
            // signature bytes.
            rsaSignature.initVerify(m_app.getCertificate().getPublicKey());
            
            // Update the signature with the bytes to verify
            rsaSignature.update(baLicenseData, 0, baLicenseData.length);
             
            // Return true if the signature is valid
            bValid = rsaSignature.verify(baLicenseKey, LENGTH_DATE, baLicenseKey.length - LENGTH_DATE);
        }
        catch(GeneralSecurityException e)
        {
            // Do nothing
        }

        // Any GeneralSecurityException, such as an unavailable algorithm or an unusable key,
        // leaves this false.
        return bValid;
    }


    
    /**
     * Parses the given expiration text.
     * @param sExpirationDate expiration date
     * @return date representation (number of milliseconds since January 1, 1970)
     */
    private static long parseExpiration(String sExpirationDate)
    {
        // -2 matches the invalid-license value of validate, so an unparseable date looks the same
        // to callers as a bad signature.
        long lExpiration = -2;
        
        try
        {
            lExpiration = DATE_FORMAT_EXPIRED.parse(sExpirationDate).getTime();
        }
        catch(ParseException e)
        {
            // Do nothing
        }
        
        return lExpiration;
    }
    
    /**
     * Prints the text using the current logger.
     * 
     * @param sText text to print
     * @see com.milerio.commons.logger.ILogger#trace(java.lang.String)
     */
    public void trace(String sText)
    {
        // Without a logger, tracing does nothing.
        if ( m_logger != null )
            m_logger.trace(sText);
    }
    
    
    /**
     * Prints the text using the current logger.
     * 
     * @param sText text to print
     * @param args arguments to included into the text
     * @see com.milerio.commons.logger.ILogger#trace(java.lang.String)
     */
    public void trace(String sText, Object... args)
    {
        if ( m_logger != null )
            m_logger.trace(sText, args);
    }

    /**
     * Returns the override for the licensee, or null is the default licensee should be used.
     */
    public String getLicensee() 
    {
        return m_sLicensee;
    }
    
    /**
     * We should override the default licensee, instead of the value provided by the application.
     */
    public void setLicensee(String licensee) 
    {
        // Null or an empty string means no override. If the system ID is also unavailable,
        // validate then rejects every key.
        m_sLicensee = licensee;
    }

    public boolean isSystemIdAvailable()
    {
        return m_bSystemIdAvailable;
    }
    
    public void setSystemIdAvailable( boolean bSystemIdAvailable )
    {
        m_bSystemIdAvailable = bSystemIdAvailable;
    }
}
