/*
 * Converts bytes to and from Base64 text. encode packs each group of three bytes into a 24-bit
 * number and writes four alphabet characters, with '=' for missing bytes. decode strips
 * whitespace, checks the length and reverses the packing through the VALUES table built from
 * ALPHABET.
 */
package com.milerio.commons.util;

/**
 * Base64 (RFC 4648 alphabet, with padding). Whitespace in the input is skipped.
 */
public class Base64 {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	/**
	 * Maps a char below 128 to its 6-bit value, and to -1 for any char outside the alphabet, '='
	 * included.
	 */
	private static final int[] VALUES = new int[128];
	static {
		java.util.Arrays.fill(VALUES, -1);
		for (int i = 0; i < ALPHABET.length; i++) {
			VALUES[ALPHABET[i]] = i;
		}
	}

	public static String encode(byte[] data) {
		// The capacity is the exact output length, 4 characters per started group of 3. For
		// example, 5 bytes give (5+2)/3*4 = 8.
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			sb.append(ALPHABET[(n >> 18) & 0x3f]);
			sb.append(ALPHABET[(n >> 12) & 0x3f]);
			// With two bytes left, the third character takes the second byte's bits and the fourth
			// is '='. With one byte left, both are '='.
			sb.append(i + 1 < data.length ? ALPHABET[(n >> 6) & 0x3f] : '=');
			sb.append(i + 2 < data.length ? ALPHABET[n & 0x3f] : '=');
		}
		return sb.toString();
	}

	public static byte[] decode(String text) throws Base64DecoderException {
		if (text == null) {
			throw new Base64DecoderException("No Base64 text");
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		String s = sb.toString();
		if (s.length() % 4 != 0) {
			throw new Base64DecoderException("Base64 length is not a multiple of 4: " + s.length());
		}
		// '=' counts only at the end; a '=' anywhere else fails the VALUES check below and throws.
		int pad = s.endsWith("==") ? 2 : (s.endsWith("=") ? 1 : 0);
		// For example, 12 characters ending in one '=' give 12/4*3-1 = 8 bytes, and an empty text
		// gives an empty array.
		byte[] out = new byte[s.length() / 4 * 3 - pad];
		int o = 0;
		for (int i = 0; i < s.length(); i += 4) {
			int n = 0;
			for (int j = 0; j < 4; j++) {
				char c = s.charAt(i + j);
				int v;
				if (c == '=' && i + 4 == s.length() && j >= 4 - pad) {
					v = 0;
				} else if (c < 128 && VALUES[c] >= 0) {
					v = VALUES[c];
				} else {
					throw new Base64DecoderException("Invalid Base64 character '" + c + "' at " + (i + j));
				}
				n = (n << 6) | v;
			}
			// The bound on o drops the zero bytes that the padding added to the last group.
			for (int j = 0; j < 3 && o < out.length; j++) {
				out[o++] = (byte) (n >> (16 - 8 * j));
			}
		}
		return out;
	}
}
