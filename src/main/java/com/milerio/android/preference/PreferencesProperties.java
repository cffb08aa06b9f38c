/*
 * Backs a preferences store with a java.util.Properties map, which can be loaded from a file,
 * wrapped, or created empty. Reads, writes and key lookups go straight to that map, and only save
 * persists it to a file.
 */
package com.milerio.android.preference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class PreferencesProperties 
extends PreferencesBackup {

	private Properties m_props;
	
	public PreferencesProperties(File inFile) throws Exception {
		m_props = new Properties();
		FileInputStream fis = new FileInputStream(inFile);
		try {
			m_props.load(fis);
		}
		finally {
			fis.close();
		}
	}

	public PreferencesProperties(Properties props) {
		// The given object is kept as is, so later writes also show up in the caller's Properties.
		m_props = props;
	}
	
	public PreferencesProperties() {
		m_props = new Properties();
	}
	
	public void save(File outFile) throws Exception {
		FileOutputStream fos = new FileOutputStream(outFile);
		try {
			// A null comment means store writes only its own timestamp header line.
			m_props.store(fos, null);
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			fos.close();
		}
	}
	
	@Override
	public String getPreferenceValue(String key) {
		return m_props.getProperty(key);
	}

	@Override
	public void setPreferenceValue(String key, String value) {
		m_props.setProperty(key, value);
	}

	@Override
	public boolean hasPreference(String key) {
		return m_props.containsKey(key);
	}

	@Override 
	public String[] getPreferenceKeys() {
		return super.createKeysArray(m_props.keySet());
	}

	/**
	 * Nothing is buffered, so there is nothing to release or commit here.
	 */
	@Override 
	public void close() {
	}

}
