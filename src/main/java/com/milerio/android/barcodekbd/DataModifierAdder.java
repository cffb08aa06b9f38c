/*
 * Collects one data modifier's settings through setter calls made while preferences are parsed,
 * then builds and registers it. The setters for name, keyboard layout and the boolean options
 * check their values and throw PreferenceException on bad input. add() needs a name and a rule
 * command, creates the entry in the shared list, copies the flags and parses the command.
 * addAndSave() also writes the whole list out.
 */
package com.milerio.android.barcodekbd;

import com.milerio.android.TApplication;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferencesAndroid;

/**
 * Data modifier creator.
 * 
 * Parses the user defined modifier rules and triggers the creation of the data
 * modifier in case all rules are processed.
 * 
 */
public class DataModifierAdder extends PreferencesAndroid {
	private String m_sName ;
	private String m_sCommand;
	private String m_sPackage;
	private boolean m_bDefaultKeyboardLayoutIsSymbol;
	private boolean m_bNumericLayoutWithTabKey; 
	private boolean m_bSendDataKeyByKey;
	private DataModifierList m_dataModifierList;

	public DataModifierAdder(DataModifierList dataModifierList) {
		m_sName = null;
		m_sCommand = null;
		m_sPackage = null;
		m_bDefaultKeyboardLayoutIsSymbol = false;
		m_bNumericLayoutWithTabKey = false;
		m_bSendDataKeyByKey = false;
		m_dataModifierList = dataModifierList;
	}

	public void setName(String sKey, String sValue) throws PreferenceException {
		// A null, empty or whitespace-only name is rejected, so m_sName stays null and add() will
		// refuse to build.
		if (sValue == null || sValue.trim().length()==0) {
			throw new PreferenceException(sKey, sValue, null);
		}
		m_sName = sValue;
	}
	
	public void setRuleCommand(String sCmd) throws PreferenceException {
		m_sCommand = sCmd;
	}
	
	public void setPackage(String sPackage) throws PreferenceException {
		m_sPackage = sPackage;
	}
	
	/**
	 * NUMERIC and SYMBOL both set the symbol-layout flag and ALPHABETIC clears it; a null or
	 * unknown value throws with a null value and leaves the flag unchanged.
	 */
	public void setDefaultKeyboardLayout(String sKey, String sKeyboardLayout) throws PreferenceException {
		    if (sKeyboardLayout != null) {
			if (sKeyboardLayout.equals("NUMERIC") || sKeyboardLayout.equals("SYMBOL")) {
			    m_bDefaultKeyboardLayoutIsSymbol = true;
			} else if (sKeyboardLayout.equals("ALPHABETIC")) {
			    m_bDefaultKeyboardLayoutIsSymbol = false;
			} else {
			    sKeyboardLayout = null;
			}
		}
		if (sKeyboardLayout == null) {
			throw new PreferenceException(sKey, sKeyboardLayout, null);
		}
	}
	
	public void setUseNumericLayoutWithTabKey(String sKey, String sExchange) throws PreferenceException {
	    m_bNumericLayoutWithTabKey = parsePreferenceBoolean(sKey, sExchange);
	}
	
	public void setSendDataKeyByKey(String sKey, String sKeyByKey) throws PreferenceException {
	    m_bSendDataKeyByKey = parsePreferenceBoolean(sKey, sKeyByKey);
	}
	
	/**
	 * Returns false unless both name and command were set. An empty command parses to no rule, so
	 * scanned data is later committed unchanged.
	 */
	public boolean add(boolean bSetDefault) {
		boolean result = false;

		if (m_sName != null && m_sCommand != null) {
			DataModifier dataModifier = m_dataModifierList.add(m_sName, m_sPackage);
			dataModifier.setSendDataAsKeystrokes(m_bSendDataKeyByKey);
			dataModifier.setUseSymbolLayout(m_bDefaultKeyboardLayoutIsSymbol);
			dataModifier.setReplaceTabWithAtEnabled(m_bNumericLayoutWithTabKey);

			if( !dataModifier.setDataModifier(m_sCommand) ) {
				TApplication.error("Invalid command "+m_sCommand);
			} else {
				// Reached only when the command parsed.
				m_dataModifierList.setDefault(dataModifier, bSetDefault);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Always asks for default status; true only if both adding and saving succeed.
	 */
	public boolean addAndSave() {
		boolean bOk;
		bOk = add(true);
		if (bOk) {
			if (m_dataModifierList.save()) {
				bOk = true;
			} else {
				bOk = false;
			}
		}
		return bOk;
	}

}
