package com.milerio.license.moas;

import java.io.InputStream;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the incoming message from the server
 */
public class MOASResponseBuilder 
{
    public static MOASCommunication.MOASResponse parse(String contentType, InputStream data, XmlPullParserFactory factory) throws Exception
    {
    	// Parsed result
    	MOASCommunication.MOASResponse res = null;  
    	
    	// Parse the result
        if (contentType.equals("text/xml")) 
        {
        	// Configure a parser
            XmlPullParser parser = factory.newPullParser();
            // The BOM is removed before the parser sees the stream, so the document starts
            // directly with the XML content.
            parser.setInput(new Utf8BomInputStream(data), "UTF-8");

            
            // Check the content of the XML file
            if (parser.nextTag() != XmlPullParser.START_TAG)
                throw new Exception("Invalid server response");
            // Only this exact root name is accepted, and its first child element alone selects the
            // response type.
            if (!parser.getName().equals("MILERIO_ActivationResponse"))
                throw new Exception("Unknown server response");

         
            // Read the content
            if (parser.nextTag() != XmlPullParser.START_TAG) 
                throw new Exception("Unknown server response");
            
            switch (parser.getName() ) {
                case "License":
                    res = new TOASLicense10(parser);
                    break;
                case "Error":
                    res = new TOASResult10(parser);
                    break;
                default:
                    throw new Exception("Unknown server content response");
            }
        }
        else if (contentType.startsWith("text/")) 
        {
        	// Only a single read of at most 4096 bytes is kept, so a longer body is cut off.
        	byte[] buff = new byte[4096];
        	int size = data.read(buff);
            res = new TOASResult10(new String(buff, 0, size));
        }

        // Reject an empty result
        if ( res == null )
            throw new Exception("Unknown server response"); 
  
        // Return the result
        return res;
    }
   

    
    
    
    /* ------------------------------------------------
     *     Result parser for XML content 
     * ------------------------------------------------ */


    /** 
     * Representation of a successful result of an activation key. 
     */
    public static class TOASLicense10 implements MOASCommunication.MOASResponseLicense {

        private String systemId;
        
        private String licensee;
        
        private String key;

        private String settings;

        private Date expiration;


        /** 
         * Creates a license instance with the provided information 
         * @param parser Parser
         * @throws Exception
         */
        public TOASLicense10(XmlPullParser parser) throws Exception {
            // Read all XML events
            int event;
            // Reading continues to the end of the document. Tags after the License element are
            // therefore picked up too, and a repeated tag keeps its last value.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                
                // Check start tag
                if (event != XmlPullParser.START_TAG) 
                    continue;
                
                // Get tag name
                final String tagName = parser.getName();
                switch (tagName ) {

                // Extract system ID 
                case "SystemId":
                    this.systemId = parser.nextText();
                    break;
                
                // Extract licensee
                case "Licensee":
                	this.licensee = parser.nextText();
                	break;
                
                // Extract license key
                case "Key":
                    this.key = parser.nextText();
                    break;

                // Extract special settings
                case "Settings":
                    this.settings = parser.nextText();
                    break;

                // Ignore other tags
                default:
                }
            }
            
            
            // Convert to temporary license date
            try {
                // A temporary licensee starts with "TEMP:" followed by the date. The length check
                // keeps substring(5, 12) in range. A missing Licensee tag or an unparseable date
                // is caught below and leaves expiration null.
                if (licensee.length() > 11 && licensee.startsWith("TEMP:") ) {
                	String date = licensee.substring(5, 12);
                    this.expiration = MOASLicenseValidator.DATE_FORMAT_EXPIRED.parse(date);
                }
            } catch (Exception e) {
                // Ignore conversion error 
            }
        }

        /** System ID */
        public String getSystemId() {
        	 return systemId;
        }

        /** Licensee */
        @Override
        public String getLicensee() {
            return licensee;
        }

        /** License key */
        @Override
        public String getLicenseKey() {
            return key;
        }

        /** Expiration date */
        public Date getExpirationDate() {
            return expiration;
        }

        /** Special settings */
        @Override
        public String getSettings() {
            return settings;
        }

        @Override
        public String toString() {
            return "{License " + key + " (" + systemId + "|" + expiration + ") to " + licensee + "}";
        }
    }


    /**
     * Representation of a result message
     */
    public static class TOASResult10 implements MOASCommunication.MOASResponseResult {

        // Internal fields
        private boolean isError;
        
        /** Result message */
        private String message;

        
        /** 
         * Creates a result instance with the provided information 
         * @param message Result message
         */
        public TOASResult10(String message) {
            // A plain-text result counts as success when it contains "OK" anywhere, compared
            // case-sensitively.
            this.isError = !message.contains("OK");
            this.message = message;
        }
        
        
        /** 
         * Creates a result instance with the provided information 
         * @param parser Error parser
         * @throws Exception
         */
        public TOASResult10(XmlPullParser parser) throws Exception {
            
        	// Read all XML events
            int event;
            // The text of the last Description element is kept, and message stays null when there
            // is none.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                
                // Check start tag
                if ((event == XmlPullParser.START_TAG) 
                        && (parser.getName().equals("Description"))) 
                    this.message = parser.nextText();
            }
            
            // An XML Error response is always reported as an error, whatever its content.
            this.isError = true;
        }


        
        @Override
        public boolean isError() {
            return isError;
        }

        /** 
         * @return Server message
         */
        @Override
		public String getMessage() {
        	return message;
        }

        
        @Override
        public String toString() {
            return  (isError ? "ERROR> " : "INFO> ") + message;
        }
    }
}
