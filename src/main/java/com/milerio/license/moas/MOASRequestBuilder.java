package com.milerio.license.moas;

import com.milerio.commons.app.ITApplication;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Generates requests for the activations and temporary licenses of the new MOAS framework
 */
public class MOASRequestBuilder {
    
    private static final char[] HEX_DIGITS = { 
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' 
    };
             
      

    /* ---------------------------------------------
     *    Generates requests
     * --------------------------------------------- */    

    /** Contains the application information */
    protected ITApplication info;
 
    /** MD5 hash*/
    private MessageDigest md5Hash;

    /**
     * Creates a builder with the provided information
     * @param info Application information
     * @param md5Hash Cryptology digest
     */
    protected MOASRequestBuilder(ITApplication info, MessageDigest md5Hash) {
        this.info = info;
        // The digest is kept and reused. digest() resets it after each hash, so successive calls
        // start from a clean state.
        this.md5Hash = md5Hash;
    }

    /**
     * Generates a MD5 hash for specified text
     * @param text Text to be converted to MD5 hash
     * @return MD5 hash 
     */
    private String generateHash(String text) {
        byte[] res;
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The text is framed by four fixed bytes in front and the same four bytes in reverse
            // order behind. A matching hash is only produced over exactly this framing, so the
            // bytes and their order must not change.
            data.write(0xAB);
            data.write(0xD7);
            data.write(0x8A);
            data.write(0x1F);
            // Characters outside US-ASCII are encoded as '?' before hashing.
            data.write(text.getBytes("US-ASCII"));
            data.write(0x1F);
            data.write(0x8A);
            data.write(0xD7);
            data.write(0xAB);
            res = md5Hash.digest(data.toByteArray());
            StringBuilder sb = new StringBuilder(res.length*2);
            for (byte b : res) {
                // Masking turns the signed byte into 0..255. Each byte becomes two lowercase hex
                // digits, for example 0x3C gives "3c", so a 16-byte MD5 result yields 32
                // characters.
                int bi = b & 0x0ff;
                sb.append(HEX_DIGITS[bi>>4]);
                sb.append(HEX_DIGITS[bi&0x000f]);
            }

            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "UnsupportedEncodingException";
        }
    }



    /**
     * Generates a request for a temporary license
     * @param email Email
     * @param comment Comment
     * @return Full request URL
     */
    public MOASRequest getTemporaryRequest(String email, String comment) {
        MOASRequest res = new MOASRequest("toas-02.ashx");
        res.add("ProductID", info.getProductId());
        res.add("SystemID", info.getSystemId());
        // The language code is sent in upper case, for example "de" becomes "DE".
        res.add("Lan", Locale.getDefault().getLanguage().toUpperCase());
        // The current time makes every request URL distinct.
        res.add("NoCache", System.currentTimeMillis());
        // Product ID and system ID are concatenated as text before hashing, for example 12 and
        // "ABC" hash the text "12ABC".
        res.add("Hash", generateHash(info.getProductId() + info.getSystemId()));
        res.add("Version", info.getProductVersion());
        res.add("email", email);
        res.add("comment", comment);
        return res;
    }

    
    /**
     * Generates a request for an activation key
     * @param activationKey Activation key
     * @param email email 
     * @param company company
     * @param country country
     * @param city city
     * @param zip zip
     * @return Full request URL
     */
    public MOASRequest getActivationRequest(String activationKey, String email, String company, String country, String city, String zip) {
        MOASRequest res = new MOASRequest("toas-01.ashx");
        res.add("code", activationKey);
        res.add("email", email);
        res.add("company", company);
        // Compound fields are joined with ';', for example "12;Name" and "12;3;Unknown".
        res.add("products", info.getProductId() + ";" + info.getProductName());
        res.add("systemid", info.getSystemId());
        res.add("licensekinds", info.getProductId() + ";" + info.getProductKind() + ";Unknown");
        res.add("lan", Locale.getDefault().getLanguage().toUpperCase());
        res.add("country", country);
        res.add("city", city);
        res.add("zip", zip);
        res.add("NoCache", System.currentTimeMillis());
        return res;
    }

    /**
     * Generates a request to create an activation key
     * @param activationKey Activation key
     * @param activationsLeft New value for the activations left
     * @param email email 
     * @return Full request URL
     */
    public MOASRequest getActivationGenRequest(String activationKey, int activationsLeft, String email) {
        MOASRequest res = new MOASRequest("Restricted/Admin.aspx");
        res.add("code", activationKey);
        res.add("productid", info.getProductId());
        res.add("licensekind", info.getProductKind());
        res.add("number", 1);
        res.add("activationsleft", activationsLeft);
        res.add("email", email);
        return res;
    }

    
    /** 
     * Provide a request as a URL of form "Destination.action?Param1=Value1&...
     */
    public class MOASRequest extends ArrayList<NameValuePair> {
        
        private static final long serialVersionUID = 1L;
        
        private String url;

        /** 
         * Creates a request targeting the specified URL 
         * @param url Destination URL
         */
        public MOASRequest(String url) {
            this.url = url;
        }


        /**
         * Adds a new parameter.
         * @param key Parameter name
         * @param value Parameter value
         * @return true if the parameter was added, false if the value is null
         */
        public boolean add(String key, Object value) {        
            // Null values are dropped rather than sent as the text "null", so optional fields such
            // as comment may be passed as null.
            if (value == null) {
                return false;
            }
            else {
                super.add(new BasicNameValuePair(key, value.toString()));
                return true;
            }
        }

        /** For debugging */
        @Override
        public String toString() {
            // Parameters are form-encoded with UTF-8, so a space becomes "+".
            return url + "?" +  URLEncodedUtils.format(this, "UTF-8");
        }
    }
}
