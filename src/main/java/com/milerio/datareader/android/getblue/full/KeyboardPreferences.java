/*
 * Adds nothing to ExtendedKeyboardPreferences; it gives this package its own named preferences
 * type.
 */
package com.milerio.datareader.android.getblue.full;

import com.milerio.datareader.android.getblue.ExtendedKeyboardPreferences;

public class KeyboardPreferences extends ExtendedKeyboardPreferences {
}
