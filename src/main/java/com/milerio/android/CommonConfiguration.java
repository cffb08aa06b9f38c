/*
 * Stores the settings password encrypted in the default shared preferences and gives it back in
 * clear text. Each instance wraps its own TPreferencesExt. Every encrypt or decrypt builds a new
 * EncryptDecrypt with the same method and phrase, so getPasswordDecoded can decrypt what
 * setPasswordDecoded wrote.
 */
package com.milerio.android;

import java.security.GeneralSecurityException;

import android.content.Context;

import com.milerio.android.preference.PreferencesFilterCommon;
import com.milerio.android.preference.TPreferencesExt;
import com.milerio.android.util.EncryptDecrypt;
import com.milerio.android.util.EncryptDecrypt.E_EncryptionMethods;

/**
 * The common settings of the framework: the settings password, stored encrypted under
 * {@link PreferencesFilterCommon#PREF_COMMON_PASSWORD}.
 */
public class CommonConfiguration {

	private final TPreferencesExt preferences;

	/**
	 * Private, so instances come only from getInstance, which builds a new one on each call and
	 * caches nothing.
	 */
	private CommonConfiguration(Context ctx) {
		this.preferences = new TPreferencesExt(ctx, true);
	}

	public static CommonConfiguration getInstance(Context ctx) {
		return new CommonConfiguration(ctx);
	}

	/**
	 * @return the password in clear text, or null if none is set or it cannot be decrypted.
	 */
	public String getPasswordDecoded() {
		String sEncrypted = preferences.readString(PreferencesFilterCommon.PREF_COMMON_PASSWORD, null);
		// A missing key and an empty stored value both give null, and decryption is not tried.
		if (sEncrypted == null || sEncrypted.isEmpty()) {
			return null;
		}
		try {
			return createEncryptDecrypt().decrypt(sEncrypted);
		} catch (GeneralSecurityException ex) {
			// The failure is logged, and the caller gets the same null as for an unset password.
			TApplication.error(ex.getMessage(), ex);
			return null;
		}
	}

	public boolean setPasswordDecoded(String sPassword) {
		try {
			// If encrypt throws, nothing is written and false is returned.
			return preferences.writeString(PreferencesFilterCommon.PREF_COMMON_PASSWORD, createEncryptDecrypt().encrypt(sPassword));
		} catch (GeneralSecurityException ex) {
			TApplication.error(ex.getMessage(), ex);
			return false;
		}
	}

	public boolean clearPassword() {
		return preferences.remove(PreferencesFilterCommon.PREF_COMMON_PASSWORD);
	}

	private static EncryptDecrypt createEncryptDecrypt() throws GeneralSecurityException {
		return EncryptDecrypt.create(E_EncryptionMethods.EM_DES, EncryptDecrypt.DEFAULT_PHRASE);
	}
}
