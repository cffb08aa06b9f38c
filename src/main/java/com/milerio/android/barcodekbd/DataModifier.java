package com.milerio.android.barcodekbd;

import android.text.format.DateFormat;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.milerio.android.TApplication;
import com.milerio.android.keyboard.SoftKeyboard;
import com.milerio.android.persistent.PersistentSource;

import java.util.Date;

/**
 * Data Modifier definition.
 * 
 * A data modifier describe how incoming data should be transformed/modified
 * before injecting them.
 * 
 */

public class DataModifier implements Comparable<DataModifier> {

	/**
	 * Records written by save() always have the version-3 layout; this is the highest version the
	 * reading constructor knows.
	 */
	public static final int VERSION = 3;
	public static final int VERSION_3 = 3;
	public static final int VERSION_2 = 2;
	public static final int VERSION_1 = 1;

	private String m_sName;								// Data modifier name
	private String m_sPackageName;						// Package name
	private boolean m_bSendAsKeyStrokes;				// Send as key strokes flag
	private boolean m_bDefaultModifier;					// True if this DM is the default one
	private boolean m_bDefaultKeyboardLayoutIsSymbol; 	// Symbol keyboard layout flag
	private boolean m_bNumericLayoutWithTabKey; 		// Replace TAB with @ keystroke
	

	/**
	 * Modifier rule definition simulating given a set of key actions. Actions
	 * are performed on provided data.
	 */      
	private SimulateKeys dataModifierRule; 

	/**
	 * Constructor.
	 * @param sName Name
	 * @param sPackageName Package name
	 * @param bDefaultModifier Default modifier 
	 */
	protected DataModifier(String sName, String sPackageName, boolean bDefaultModifier) {
		m_sName = sName;
		m_bSendAsKeyStrokes = false;
		dataModifierRule = null;
	    m_bDefaultModifier = bDefaultModifier;
	    // An empty package name stands for "all packages", so length checks elsewhere never meet
	    // null.
	    m_sPackageName = (sPackageName==null?"":sPackageName);
	    m_bDefaultKeyboardLayoutIsSymbol = false;
	    m_bNumericLayoutWithTabKey = false;
    }
    
	/**
	 * Constructor.
	 * @param dataModifierSource Source
	 * @param version Version
	 */
	protected DataModifier(PersistentSource dataModifierSource, int version) {
		
	    // Fields are read in exactly the order save() writes them; any change must be made in both
	    // places and needs a new version.
	    m_sName = dataModifierSource.readString();
	    // An empty rule string gives a null rule. A rule that fails to parse is ignored and leaves
	    // the rule null.
	    setDataModifier(dataModifierSource.readString());
	    m_bSendAsKeyStrokes = dataModifierSource.readBoolean();
	    m_sPackageName = dataModifierSource.readString();
	    m_bDefaultModifier = dataModifierSource.readBoolean();
	    // version 2 added
	    switch (version) {
	    case VERSION_1:
		    m_bDefaultKeyboardLayoutIsSymbol = false;
		    m_bNumericLayoutWithTabKey = false; 
	    	break;
	    case VERSION_2:
		    m_bDefaultKeyboardLayoutIsSymbol = dataModifierSource.readBoolean();
		    m_bNumericLayoutWithTabKey = false;
	    	break;
	    default:
		    m_bDefaultKeyboardLayoutIsSymbol = dataModifierSource.readBoolean();
		    m_bNumericLayoutWithTabKey = dataModifierSource.readBoolean(); 
	    }
    }

	/**
	 * Save this data modifier in the given target.
	 * @param dataModifierTarget Target
	 */
	public void save(PersistentSource dataModifierTarget) {
	    dataModifierTarget.writeString(m_sName);
	    // A null rule is stored as "", which the reading constructor turns back into null.
	    dataModifierTarget.writeString((dataModifierRule==null) ? "" : dataModifierRule.toString());
	    dataModifierTarget.writeBoolean(m_bSendAsKeyStrokes);
	    dataModifierTarget.writeString(m_sPackageName);
	    dataModifierTarget.writeBoolean(m_bDefaultModifier);
	    // version 2 added
	    dataModifierTarget.writeBoolean(m_bDefaultKeyboardLayoutIsSymbol);
	    // version 3 added
	    dataModifierTarget.writeBoolean(m_bNumericLayoutWithTabKey);
    }

	/**
	 * Send text to the current InputConnection using the rules modifying data if
	 * set via
	 * {@link DataModifier#setDataModifier(SimulateKeys)}
	 * 
	 * @param softKeyboard
	 *            Soft keyboard used to retrieve this InputConnection
	 * @param inputConnection
	 *            Current InputConnection used to inject data
	 * @param sContent
	 *            Original data (will be transformed or translated if rule set)
	 * @param eventTime
	 *            Time stamp of the simulated key events
	 * @param keys
	 *            Key character map used to create the key events
	 * @return True, if successful, false otherwise
	 */
	public boolean sendText(SoftKeyboard softKeyboard, InputConnection inputConnection, String sContent, long eventTime, KeyCharacterMap keys) {
		boolean bSuccess = true;
        int softKeyboardOption = -1; 

		// Every step ANDs its result into bSuccess. One failed call makes the result false, but
		// processing continues.
		bSuccess &= inputConnection.beginBatchEdit();

		if (dataModifierRule == null) {
			// Without a rule, the scanned content is committed as it is.
			bSuccess &= inputConnection.commitText(sContent, 1);
		} else {

			String strToSend;
			for (int nEntryId = 0; nEntryId < dataModifierRule.size(); nEntryId++) {
				SimulateKeys.Entry entry = dataModifierRule.get(nEntryId);

				if (entry instanceof SimulateKeys.DataEntry) {
					strToSend = sContent;
				} else if (entry instanceof SimulateKeys.DelayEntry) {
					((SimulateKeys.DelayEntry)entry).waitTime();
					strToSend = null;
				} else if (entry instanceof SimulateKeys.KeyEventEntry) {
					
					// Get SoftKeyBoard action. This call is done only once
					if(softKeyboardOption < 0) {
			            softKeyboardOption = SoftKeyboard.getOptionAction(softKeyboard.getCurrentInputEditorInfo());
					}

                    SimulateKeys.KeyEventEntry ske = (SimulateKeys.KeyEventEntry)entry;
                    for( int j=0; j<ske.getRepeat(); j++) {
                        int nEventCode = ske.getKeyEvent();
                        // Perform the editor action instead of sending the center key if an action is set
                        if (softKeyboardOption != 0 && nEventCode==KeyEvent.KEYCODE_DPAD_CENTER) {
                            bSuccess &= inputConnection.endBatchEdit();
                            softKeyboard.sendDefaultEditorAction(true);
                            return bSuccess;
                        }
                        // Down and up share the same eventTime, so each simulated key press has
                        // zero duration.
                        bSuccess &= inputConnection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, nEventCode, 0, 0,
                                        keys.getKeyboardType(), 0));
    					
                        bSuccess &= inputConnection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, nEventCode, 0, 0,
    						keys.getKeyboardType(), 0));
                    }
                    strToSend = null;

                } else if (entry instanceof SimulateKeys.NowEntry) {
					 Date now = new Date();
					 // Date and time follow the device's locale format, joined by one space.
					 strToSend = DateFormat.getDateFormat(softKeyboard).format(now) 
						+ " " 
						+ DateFormat.getTimeFormat(softKeyboard).format(now);															
				} else if (entry instanceof SimulateKeys.TextEntry) {
					 strToSend = ((SimulateKeys.TextEntry)entry).getText();
				} else {
					// Unknown entry types are logged and skipped. They do not fail the send.
					TApplication.error("SimulateKeys.KeyEntry unsupported: "+entry);
					strToSend = null;
				}
				
				// Send data
				if (strToSend!=null && strToSend.length()!=0) {
					if (!m_bSendAsKeyStrokes) {
						bSuccess &= inputConnection.commitText(strToSend, 1);
					} else {
						// KeyCharacterMap.getEvents returns null when a character has no key
						// mapping. The string is then dropped without affecting bSuccess.
						KeyEvent[] kes = keys.getEvents(strToSend.toCharArray());
						for (int j = 0; kes != null && j < kes.length; j++) {
							bSuccess &= inputConnection.sendKeyEvent(kes[j]);
						}
					}
				}
			}
		}

		bSuccess &= inputConnection.endBatchEdit();

		return bSuccess;
	}

	@Override
	public int compareTo(DataModifier dataModifier) {
		// Modifiers without a package sort after those bound to a package. Others order by package
		// name.
		if (m_sPackageName.length()==0) return (dataModifier.m_sPackageName.length()==0) ? 0 : +1;			// no package always at end
		if (dataModifier.m_sPackageName.length()==0) return -1;
		return (m_sPackageName.compareTo(dataModifier.m_sPackageName));
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{" + m_sName);
		sb.append((m_sPackageName.length()==0)?" ALL ":" "+m_sPackageName);
		sb.append(m_bDefaultModifier?" (D)":"");
		sb.append(m_bDefaultKeyboardLayoutIsSymbol?" SYMBOL":" LETTERS");
	    sb.append(": "+ dataModifierRule);
		sb.append("}");
		return sb.toString();
	}
	
	// ---------------------------------------------------
	// * Get/Set
	// ---------------------------------------------------
	
    /**
     * Return the Identity key for this Object.
     * This key is consists of package name # data modifier's name
     * 
     * @return Key.
     */
    public String getId() {
    	// The package and name are joined with '#'. For example, "com.example.notes" and "Scan"
    	// give "com.example.notes#Scan", and an all-packages modifier gives "#Scan".
    	return m_sPackageName+"#"+m_sName;
    }
    
    /**
     * @return the name of the data modifier
     */
    public String getName() {
        return m_sName;
    }
    
    /**
     * Set the name of the modifier.
      * @param sName New name.
     */
    public void setName(String sName) {
        m_sName = sName;
    }

	/**
	 * @param simulateKeysRule the data modifier rule to set
	 */
	public void setDataModifier(SimulateKeys simulateKeysRule) {
		dataModifierRule = simulateKeysRule;
	}


    /**
     * Set the data modifier rule.
     * 
     * @param sCommand
     *            Data modifier rule.
     * @return True, if successful, false otherwise.
     */
    public boolean setDataModifier(String sCommand) {
    	SimulateKeys rule = null;
	    if (sCommand != null) {
			try {
			    // A null or empty command clears the rule and counts as success.
			    if (sCommand.length() > 0) {
					rule = new SimulateKeys(sCommand);
			    }
			} catch (Throwable e) {
				// On a parse failure the previous rule is kept.
				return false;
			}
	    }

	    dataModifierRule = rule;
	    
	    return true;
    }

	/**
	 * Return the data modifier rule.
	 * 
	 * @return DataModifier rules
	 */
	public SimulateKeys getDataModifier() {
		return dataModifierRule;
	}

	public boolean isDefault() {
	    return m_bDefaultModifier;
	}
    
	protected void setIsDefault(boolean b) {
	    m_bDefaultModifier = b;
	}
	
	protected void setPackageName(String sPackageName) {
	    m_sPackageName = (sPackageName==null?"":sPackageName);
	}
	
	/**
	 * @return true if it's related to a specific package. 
	 */
	public boolean hasPackageName() {
		return m_sPackageName.length()>0;
	}
	
	public String getPackageName() {
	    return m_sPackageName;
	}
	
	@Deprecated
	public void setUseKeyStrokes(boolean useKeyStrokes) {
		m_bSendAsKeyStrokes = useKeyStrokes;
	}
	
	public void setSendDataAsKeystrokes(boolean enabled) {
		m_bSendAsKeyStrokes = enabled;
	}

	@Deprecated
	public boolean useKeyStrokes() {
		return m_bSendAsKeyStrokes;
	}

	public boolean isDataSentAsKeystrokes() {
		return m_bSendAsKeyStrokes;
	}

	public boolean useSymbolLayout() {
	    return m_bDefaultKeyboardLayoutIsSymbol;
	}

	public void setUseSymbolLayout( boolean enabled) {
	    m_bDefaultKeyboardLayoutIsSymbol = enabled;
	}

	public boolean isReplaceTabWithAtEnabled() {
	    return m_bNumericLayoutWithTabKey;
	}

	public void setReplaceTabWithAtEnabled( boolean enabled) {
	    m_bNumericLayoutWithTabKey = enabled;
	}

}
