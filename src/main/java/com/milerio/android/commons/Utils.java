package com.milerio.android.commons;

import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Provides different utilities
 */
public class Utils {
	
	/**
	 * Gets Android internet address..
	 * @return Returns the IP address
	 */
	public static InetAddress getLocalInetAddress() {
	  // Returns the first non-loopback IPv4 address in enumeration order, or null when there is
	  // none or when any error is thrown.
	  try {
	    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	    while(interfaces.hasMoreElements()) {
	      NetworkInterface n = interfaces.nextElement();
	      Enumeration<InetAddress> addresses = n.getInetAddresses();
	      while(addresses.hasMoreElements()) {
	        InetAddress a = addresses.nextElement();
	        if(!a.isLoopbackAddress() && a instanceof Inet4Address) {
	          return a;
	        }
	      }
	    }
	  } 
	  catch (Throwable ex) {
      ex.printStackTrace();	    
	  }
	  return null;
  }

	/**
	 * Get the integer value for the content of the EditText component 
	 * @param field
	 * @param defaultValue
	 * @return Returns the integer value or the default value
	 */
	public static Integer getIntValue(EditText field, Integer defaultValue) {
    // Empty or unparsable text gives defaultValue; parseInt does not trim, so " 5" or an
    // out-of-range "3000000000" also gives the default.
    String value = field.getText().toString();
  	Integer res = defaultValue;
  	if(value!=null) {
  		try {
  			if(value.length()>0) {
  				res = Integer.parseInt(value);
  			}
  		}
  		catch(NumberFormatException ex) {}
  	}
  	return res;
	}
	
	/**
	 * Get the long value for the content of the EditText component 
   * @param field
   * @param defaultValue
   * @return Returns the long value or the default value
	 */
  public static Long getLongValue(EditText field, Long defaultValue) {
    // Same rules as getIntValue: no trimming, and a value outside the long range gives the
    // default.
    String value = field.getText().toString();
    Long res = defaultValue;
    if(value!=null) {
      try {
        if(value.length()>0) {
          res = Long.parseLong(value);
        }
      }
      catch(NumberFormatException ex) {}
    }
    return res;
  }   
  
  /**
   * Get the float value for the content of the EditText component 
   * @param field
   * @param defaultValue
   * @return Returns the float value or the default value
   */
  public static Float getFloatValue(EditText field, Float defaultValue) {
    // Unlike the integer parsers, parseFloat ignores leading and trailing spaces, so " 5" gives
    // 5.0.
    String value = field.getText().toString();
    Float res = defaultValue;
    if(value!=null) {
      try {
        if(value.length()>0) {
          res = Float.parseFloat(value);
        }
      }
      catch(NumberFormatException ex) {}
    }
    return res;
  }  
  
  /**
   * Get the double value for the content of the EditText component 
   * @param field
   * @param defaultValue
   * @return Returns the double value or the default value
   */
  public static Double getDoubleValue(EditText field, Double defaultValue) {
    String value = field.getText().toString();
    Double res = defaultValue;
    if(value!=null) {
      try {
        if(value.length()>0) {
          res = Double.parseDouble(value);
        }
      }
      catch(NumberFormatException ex) {}
    }
    return res;
  }  
  
  /**
   * Get the string value for the content of the EditText component 
   * @param field
   * @param defaultValue
   * @return Returns the string value or the default value
   */
  public static String getStringValue(EditText field, String defaultValue) {
    String value = field.getText().toString();
    // Empty text is returned as is; the default applies only to null.
    return value!=null ? value : defaultValue;
  }  

  /**
   * Returns true when the value is a MAC address for bluetooth devices
   * @param value
   * @return Returns true when the value is a MAC address for bluetooth devices
   */
  public static boolean isBluetoothAddress(String value) {
    try {
      // \w also matches letters past F and underscore, so this checks only the shape: six
      // colon-separated pairs.
      return value!=null && Pattern.matches("^(\\w\\w):(\\w\\w):(\\w\\w):(\\w\\w):(\\w\\w):(\\w\\w)$", value);
    } 
    catch (PatternSyntaxException ex) { }
    return false;
  }  
  
  /**
   * Returns true when the value is null or empty
   * @param value
   * @return Returns true when the value is null or empty
   */
  public static boolean isEmpty(String value) {
    // Whitespace-only text counts as empty.
    return value==null || value.trim().length()==0;
  }  
  
  /**
   * Compares two strings 
   * @param value1
   * @param value2
   * @return Returns true when the values are equals
   */
  public static boolean isEquals(String value1, String value2) {
    // Two nulls count as equal; otherwise the comparison is case-sensitive.
    boolean result = true;
    if(value1==null) {
      if(value2!=null) {
        result=false;
      }
    }
    else {
      if(value2==null || !value1.equals(value2)) {
        result = false;
      }
    }
    return result;
  }  
	
	/**
	 * Converts a string to an hexdecimal sequence
	 * @param source String
	 * @return Returns an array of byte
	 * @throw ParseException
	 */
	public static byte[] parseHexdecimal(String source) throws ParseException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int pos = 0;
		
		try {
			char c;
			// Whitespace may appear only between bytes, and each byte takes exactly two digits:
			// "A3 0F" gives {0xA3, 0x0F}, while "A 3" fails on "A ".
			while(pos<source.length()) {
				c = source.charAt(pos);

				// A space or a line break, goes to the next character
				if(Character.isWhitespace(c)) {
					pos++;
				}
				// An hexdecimal digit: eg: A3 => 1010 0011
				else {
					bos.write((byte)Integer.parseInt(source.substring(pos, pos+2), 16));
					pos += 2;
				}
			}
		}
		catch(Throwable ex) {
			// Any failure, including a null source or a trailing single digit, is reported at the
			// start of the offending pair.
			throw new ParseException("Invalid hexdecimal character sequence", pos);
		}
		return bos.toByteArray();
	}

	/**
	 * Converts a string with escape sequence
	 * @param source String
	 * @return Returns a string
	 * @throw ParseException
	 */
	public static String parseEscapeSequence(String source) throws ParseException {
		// Only \" \' \\ \f \n \r \t are accepted; any other escape throws at the character after
		// the backslash, and a trailing lone backslash is dropped.
		StringBuffer res = new StringBuffer();
		boolean escape = false;
		for(int pos=0; pos<source.length(); pos++) {
			char c = source.charAt(pos);
			
			if(escape) {
				switch(c) {
				  case '"':
					res.append('"');
					break;
				  case '\'':
					res.append(c);
					break;					
				  case '\\':
					res.append(c);
					break;
				  case 'f':
					res.append('\f');
					break;
				  case 'n':
					res.append('\n');
					break;
				  case 'r':
					res.append('\r');
					break;
				  case 't':
					res.append('\t');
					break;
				  default:
					throw new ParseException("Unsupported sequence", pos);
				}
				escape = false;
			}
			else {
				if(c=='\\') {
					escape = true;
					continue;
				}
				res.append(c);
			}
		}
		return res.toString();
	}

	/**
	 * Extracts a sub-string verifying its lenght 
	 * @param source String 
	 * @param pos Position
	 * @param len Lenght
	 * @return Returns a sub-string
	 * @throws ParseException 
	 */
	public static String extractText(String source, int pos, int len) throws ParseException {
	  // Fails when the text is too short: "ABC" with pos 1 and len 3 needs 4 chars and throws at
	  // position 1.
	  if(source.length()<pos+len) {
	    throw new ParseException("Missing character", pos);
	  }
	  return source.substring(pos, pos + len);
	}
}
