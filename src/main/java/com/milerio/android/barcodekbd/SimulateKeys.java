/*
 * Parses a command string of plain text mixed with ${NAME} or ${NAMEn} placeholders into an
 * ordered list of entries for key simulation. set walks the string once: each run of literal text
 * becomes a TextEntry, and each placeholder becomes a KeyEventEntry with a key code and repeat
 * count, a DelayEntry, or a DataEntry or NowEntry marker. Callers then read the entries in order
 * through size and get. The last parsed string is kept so that setting the same command again
 * skips the parse. The entry classes are inner classes, so they are created through an enclosing
 * instance.
 */
package com.milerio.android.barcodekbd;

import java.util.ArrayList;

public class SimulateKeys {
	
	/**
	 * Placeholder spellings that set() accepts for the data marker and for a DPAD down key.
	 */
	public static final String PARAM_INPUT  = "${INPUT}" ;
	public static final String PARAM_DOWN   = "${DOWN}" ;
	
	/**
	 * Internal markers for placeholders that carry no key code of their own. They are negative so
	 * they never equal an Android KeyEvent code, all of which are non-negative, and the switch in
	 * set() can tell them apart.
	 */
	private static final int EXTRA_KEYCODE      = -1000 ;
	private static final int EXTRA_DATA         = -999 ;
	private static final int EXTRA_NOW          = -998 ;
	private static final int EXTRA_WAIT         = -997 ;
	
	/**
	 * Common type for everything set() produces; callers tell the kinds apart with instanceof.
	 */
	public interface Entry {}	
	public class TextEntry implements Entry {
		
		private String text ;
		
		public TextEntry( String text ) { this.text = text ; }
		public String getText() { return text ; }
		
		public String toString() { 
			return "TextEntry{" + this.text + "}" ;
		}
	}
	public class KeyEventEntry implements Entry {
		
		private int keyEvent ;
		/**
		 * Number of times the key is sent; set() always builds it with a value of at least 1.
		 */
		private int repeat ;
		
		public KeyEventEntry( int keyEvent, int repeat ) {
			this.keyEvent = keyEvent ;
			this.repeat   = repeat ;
		}
		
		public int getKeyEvent() { return keyEvent ; }
		public int getRepeat() { return repeat ; }
		
		public String toString() { 
			return "KeyEventEntry{" + this.keyEvent + " " + this.repeat + "x}" ;
		}
	}
	public class DelayEntry implements Entry {
		
		private int milliseconds ;
		
		public DelayEntry( int value ) {
			this.milliseconds = value ;			
		}
		
		/**
		 * Blocks the calling thread for the stored number of milliseconds. Returns true when the
		 * full wait ran, and returns false instead of throwing when the thread is interrupted.
		 */
		public boolean waitTime() {
			boolean result = false ;			
			try {
				Thread.sleep( this.milliseconds ) ;
				result = true ;
			} catch ( InterruptedException e ) { }
			
			return result ;
		}
		
		public String toString() { 
			return "DelayEntry{" + this.milliseconds + " ms}" ;
		}
	}
	/**
	 * Marker with no data; it only records where in the sequence an ${INPUT} or ${I} placeholder
	 * stood.
	 */
	public class DataEntry implements Entry {
		public String toString() { 
			return "DataEntry" ;
		}
	}
	/**
	 * Marker for ${NOW} or ${N}; it carries no value of its own.
	 */
	public class NowEntry implements Entry {
		public String toString() { 
			return "NowEntry" ;
		}
	}

	/**
	 * The string the current entries were parsed from. It is null when nothing has been parsed or
	 * the last parse threw, which makes the next set() parse again.
	 */
	private String m_sCommand = null ;
	private ArrayList<Entry> m_arrsCommands = new ArrayList<Entry>(); 
		
	public SimulateKeys() {}
	public SimulateKeys( String strCommand ) throws IllegalArgumentException { this.set( strCommand ) ; }

	// Parses plain text and ${NAME} or ${NAMEn} placeholders, where n is an optional positive count.
	public boolean set( String strCommand ) throws IllegalArgumentException {			
		boolean result = true ;
		
		// A null or empty command goes to the final else branch, which empties the list and
		// returns true.
		if ( strCommand != null && strCommand.length() != 0 ) {			
			// A string equal to the cached one returns false and keeps the existing entries
			// without reparsing.
			if ( m_sCommand == null || m_sCommand.equals( strCommand ) == false ) {
				
				m_arrsCommands.clear() ;
				// Cleared before parsing, so a placeholder that throws below leaves no cached
				// string claiming the old entries. Entries added before the bad placeholder stay
				// in the list.
				m_sCommand = null ;

				for ( int posPointer = 0 ; posPointer < strCommand.length() ; ) {
					
					// Text up to the next "${" becomes one TextEntry. Two adjacent placeholders
					// add no empty text between them.
					int posIni = strCommand.indexOf( "${", posPointer ) ;
					if ( posIni < 0 ) {					
						// No more placeholders: the rest of the string is one TextEntry, and the
						// pointer jumps to the end to stop the loop.
						m_arrsCommands.add( new TextEntry( strCommand.substring( posPointer ) ) ) ;
						posPointer = strCommand.length() ;
					} else { 
						if ( posIni > posPointer ) {
						m_arrsCommands.add( new TextEntry( strCommand.substring( posPointer, posIni ) ) ) ;
						}
						
						Integer code = null ;
						
						// Names are tried as prefixes with startsWith at the character after "${",
						// so their order decides ties. BACKSPACE must come before BACK, F12, F11
						// and F10 before F1, and every long name before the single letters, or
						// "${DOWN}" would match "D" and leave "OWN" as a bad count. The first
						// match wins, and whatever follows the name up to '}' is read as the
						// count.
						String strNamedKey = "BACKSPACE" ; 
						if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
							code = android.view.KeyEvent.KEYCODE_DEL;							
						} else {

							strNamedKey = "BACK";
							if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
								code = android.view.KeyEvent.KEYCODE_BACK;							
							} else {
								
								strNamedKey = "CONFIRM";
								if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
									code = android.view.KeyEvent.KEYCODE_DPAD_CENTER;							
								} else {
									
									strNamedKey = "DOWN";
									if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
										code = android.view.KeyEvent.KEYCODE_DPAD_DOWN;							
									} else {
										
										strNamedKey = "ENTER";
										if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
											code = android.view.KeyEvent.KEYCODE_ENTER;							
										} else {
											
											strNamedKey = "F12";
											if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
												code = android.view.KeyEvent.KEYCODE_F12;							
											} else {
												
												strNamedKey = "F11";
												if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
													code = android.view.KeyEvent.KEYCODE_F11;							
												} else {
													
													strNamedKey = "F10";
													if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
														code = android.view.KeyEvent.KEYCODE_F10;							
													} else {
														
														strNamedKey = "F1";
														if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
															// For "${F15}", "F1" matches here and "5" becomes
															// the count, so F1 is sent five times, since no
															// names from F13 to F19 are checked.
															code = android.view.KeyEvent.KEYCODE_F1;							
														} else {
															
															strNamedKey = "F2";
															if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																code = android.view.KeyEvent.KEYCODE_F2;							
															} else {
																
																strNamedKey = "F3";
																if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																	code = android.view.KeyEvent.KEYCODE_F3;							
																} else {
																	
																	strNamedKey = "F4";
																	if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																		code = android.view.KeyEvent.KEYCODE_F4;							
																	} else {
																		
																		strNamedKey = "F5";
																		if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																			code = android.view.KeyEvent.KEYCODE_F5;							
																		} else {
																			
																			strNamedKey = "F6";
																			if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																				code = android.view.KeyEvent.KEYCODE_F6;							
																			} else {
																				
																				strNamedKey = "F7";
																				if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																					code = android.view.KeyEvent.KEYCODE_F7;							
																				} else {
																					
																					strNamedKey = "F8";
																					if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																						code = android.view.KeyEvent.KEYCODE_F8;							
																					} else {
																						
																						strNamedKey = "F9";
																						if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																							code = android.view.KeyEvent.KEYCODE_F9;							
																						} else {
																							
																							strNamedKey = "KEY";
																							if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																								// For KEY, the number after the name is the raw key
																								// code, not a repeat count: "${KEY66}" sends code 66
																								// once.
																								code = EXTRA_KEYCODE;							
																							} else {																								
																								
																								strNamedKey = "INPUT";
																								if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																									code = EXTRA_DATA;							
																								} else {
																									
																									strNamedKey = "LEFT";
																									if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																										code = android.view.KeyEvent.KEYCODE_DPAD_LEFT;							
																									} else {

																										strNamedKey = "NOW";
																										if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																											code = EXTRA_NOW;							
																										} else {
																											
																											strNamedKey = "RIGHT";
																											if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																												code = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;							
																											} else {

																												// SB maps to the same back key as BACK.
																												strNamedKey = "SB";
																												if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																													code = android.view.KeyEvent.KEYCODE_BACK;							
																												} else {

																													strNamedKey = "TAB";
																													if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																														code = android.view.KeyEvent.KEYCODE_TAB;							
																													} else {

																														strNamedKey = "UP";
																														if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																															code = android.view.KeyEvent.KEYCODE_DPAD_UP;							
																														} else {

																															strNamedKey = "WAIT";
																															if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																// For WAIT, the number is a delay in milliseconds:
																																// "${W500}" pauses for 500 ms.
																																code = EXTRA_WAIT;							
																															} else {
																																
																																// Single-letter short forms, reached only when no
																																// longer name matched. Matching is case-sensitive,
																																// so a lowercase name falls through to the
																																// exception.
																																strNamedKey = "C";
																																if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																	code = android.view.KeyEvent.KEYCODE_DPAD_CENTER;							
																																} else {
																																	
																																	strNamedKey = "L";
																																	if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																		code = android.view.KeyEvent.KEYCODE_DPAD_LEFT;							
																																	} else {
		
																																		strNamedKey = "R";
																																		if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																			code = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;							
																																		} else {
																																			
																																			strNamedKey = "U";
																																			if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																				code = android.view.KeyEvent.KEYCODE_DPAD_UP;							
																																			} else {
																																				
																																				strNamedKey = "D";
																																				if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																					code = android.view.KeyEvent.KEYCODE_DPAD_DOWN;							
																																				} else {
																																					
																																					strNamedKey = "E";
																																					if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																						code = android.view.KeyEvent.KEYCODE_ENTER;							
																																					} else {
																																						
																																						strNamedKey = "K";
																																						if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																							code = EXTRA_KEYCODE;							
																																						} else {
				
																																							strNamedKey = "T";
																																							if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																								code = android.view.KeyEvent.KEYCODE_TAB;							
																																							} else {
				
																																								strNamedKey = "B";
																																								if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																									code = android.view.KeyEvent.KEYCODE_DEL;							
																																								} else {
				
																																									strNamedKey = "N";
																																									if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																										code = EXTRA_NOW;							
																																									} else {
				
																																										strNamedKey = "I";
																																										if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																											code = EXTRA_DATA;							
																																										} else {
																																											strNamedKey = "W";
																																											if ( strCommand.startsWith( strNamedKey, ( posIni + 2 ) ) ) {
																																												code = EXTRA_WAIT;
																																											} else {
																																												// No name matched; the message shows the rest of the
																																												// command from the "${" onward.
																																												throw new IllegalArgumentException( "Invalid parameter " + strCommand.substring( posIni ) ) ;																																										
																																											}
																																										}
																																									}						
																																								}						
																																							}
																																						}
																																					}
																																				}
																																			}																																
																																		}
																																	}
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}								
							}							
						}
						
						// Searches for '}' only after the matched name, so the text between the
						// name and the brace is the count. A missing brace throws.
						int posFim = strCommand.indexOf( "}", ( posIni + 2 + strNamedKey.length() ) ) ;
						if ( posFim < 0 ) {
							throw new IllegalArgumentException( "Invalid parameter " + strCommand.substring( posIni ) ) ;
						} else {
							
							int occurr ;
							// No characters between the name and the brace mean a count of 1, so
							// "${TAB}" equals "${TAB1}".
							if ( ( posIni + 2 + strNamedKey.length() ) == posFim ) {
								occurr = 1 ;
							} else {
								try {
									// Non-numeric text, as in "${TABx}", fails parseInt and is
									// rethrown as an IllegalArgumentException naming the
									// placeholder.
									occurr = Integer.parseInt( strCommand.substring( ( posIni + 2 + strNamedKey.length() ), posFim ) ) ;
								} catch ( NumberFormatException e )  {
									throw new IllegalArgumentException( "Invalid occurrence in parameter " + strCommand.substring( posIni, posFim + 1 ) ) ;
								}
							}
							// Zero or negative values are rejected for every name, including INPUT
							// and NOW, which parse the count but do not use it.
							if ( occurr <= 0 ) {
								throw new IllegalArgumentException( "Invalid occurrence in parameter " + strCommand.substring( posIni, posFim + 1 ) ) ;								
							}
							
							// code is always set here because each branch above either assigns it
							// or throws, so unboxing it for the switch never meets null.
							switch ( code ) {
								case EXTRA_KEYCODE :
									m_arrsCommands.add( this.new KeyEventEntry( occurr, 1 ) ) ;
									break ;									
								case EXTRA_DATA :
									m_arrsCommands.add( this.new DataEntry() ) ;
									break ;
								case EXTRA_NOW :
									m_arrsCommands.add( this.new NowEntry() ) ;
									break ;
								case EXTRA_WAIT :
									m_arrsCommands.add( this.new DelayEntry( occurr ) ) ;
									break ;
								default :									
									// Ordinary keys carry the count as the repeat: "${T3}" yields
									// TAB sent three times.
									m_arrsCommands.add( this.new KeyEventEntry( code, occurr ) ) ;
									break ;
							}
						}
						
						// Resumes after the closing brace; the loop ends once the pointer reaches
						// the string's length.
						posPointer = posFim + 1 ;
					}
				} 
				// Recorded only after the whole string has parsed, so the cached string always
				// matches a complete entry list.
				m_sCommand = strCommand ;		
				result = true ;
			} else {
				result = false ;
			}
		} else {
			m_arrsCommands.clear() ;
			m_sCommand = null ;
			result = true ;
		}
		return result ;
	}	
	/**
	 * size and get read the list built by the last set(); get needs 0 <= index < size().
	 */
	public int size() { return m_arrsCommands.size() ; }
	public Entry get( int index ) throws ArrayIndexOutOfBoundsException { return m_arrsCommands.get( index ) ; }
	/**
	 * Returns null when no command is held.
	 */
	public String toString() { return m_sCommand ; }
		
	/**
	 * Command-line check of the parser: parses the first argument and prints each entry, tagging
	 * every non-text entry as KEY. A missing argument or a bad placeholder is caught and its stack
	 * trace printed.
	 */
	public static void main( String arrsParams[] ) {
		SimulateKeys test ;
		Entry    entry ;
		
		try {
			test = new SimulateKeys() ;
			test.set( arrsParams[ 0 ] ) ;
			
			for ( int j = 0 ; j < test.size() ; j++ ) {
				entry = test.get( j ) ;				
				System.out.println( (( entry instanceof TextEntry ) ? "TXT " : "KEY " ) + entry ) ;				
			}
		} catch ( Exception ex ) {
			ex.printStackTrace() ;
		}
	}
}
