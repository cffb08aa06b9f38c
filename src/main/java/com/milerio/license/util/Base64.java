package com.milerio.license.util;

/**
 * Base64 for the licence code; hands on to {@link com.milerio.commons.util.Base64}.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return com.milerio.commons.util.Base64.encode(data);
	}

	public static byte[] decode(String text) throws Base64DecoderException {
		try {
			return com.milerio.commons.util.Base64.decode(text);
		} catch (com.milerio.commons.util.Base64DecoderException ex) {
			throw new Base64DecoderException(ex.getMessage());
		}
	}
}
