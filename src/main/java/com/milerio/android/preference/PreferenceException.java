/*
 * A checked exception for preference errors. The key and value constructor builds an "Invalid
 * value" message. The message-only constructor sets the key and value to empty strings, never
 * null.
 */
package com.milerio.android.preference;

public class PreferenceException extends Exception {

	private static final long serialVersionUID= 1L;

	private String m_sKey;
	private String m_sValue;

	public PreferenceException(String sKey, String sValue, Throwable cause) {

		super("Invalid value '" + sValue + "' for preference " + sKey, cause);

		m_sKey= sKey;
		m_sValue= sValue;
	}

	public PreferenceException(String sMsg) {
		super(sMsg);

		m_sKey= "";
		m_sValue= "";
	}

	public String getKey() {
		return m_sKey;
	}

	public String getValue() {
		return m_sValue;
	}

}
