package com.milerio.android.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Class to encrypt and decrypt a text with DES method
 */
public class EncryptDecrypt 
{
	/** Default phrase */
	public static final String DEFAULT_PHRASE = "<DEFAULT_PHRASE>";
	
	private static final String STRING_ENCODING = "UTF8";
	
	/** Encrption methods */
	public enum E_EncryptionMethods { EM_UNKNOWN, EM_DES }

//!!! fields
	
	/** Encryption method */
	E_EncryptionMethods m_eEncryptionMethod;
	/** Encryption method as string */
	String m_sEncryptionMethod;
	/** Phrase to generate the encryption key */
	String m_sPhrase;
	/** Encryption key */
	SecretKey m_keyEncrypt;
	
//!!! constructor	
	
	/** Constructor private */
	private EncryptDecrypt(E_EncryptionMethods eMethod, String sPhrase) 
	{
		m_eEncryptionMethod = eMethod; 
		m_sEncryptionMethod = encryptionMethodtoString(eMethod);
		m_sPhrase = sPhrase;
		m_keyEncrypt = null;
	}
	
	/** Creates an EncryptDecrypt object 
	 * @param The encryption method
	 * @param The encryption phrase
	 * @return The EncryptDecrypt object
	 * @throws GeneralSecurityException
	 */
	public static EncryptDecrypt create(E_EncryptionMethods eMethod, String sPhrase) throws GeneralSecurityException
	{
		EncryptDecrypt obj = new EncryptDecrypt(eMethod, sPhrase);
		obj.setEncryptionKey(obj.generateKey(eMethod, sPhrase));
		return obj;
	}
	
//!!! public functions
	
	/** Encrypt the text sText
	 * 
	 * @param sText The text to be encrypted
	 * @return The encrypted text
	 * @throws GeneralSecurityException
	 */
	public String encrypt(String sText) throws GeneralSecurityException
	{
		try {
			byte[] cleartext = sText.getBytes(STRING_ENCODING);   
			Cipher cipher = Cipher.getInstance(m_sEncryptionMethod);
			cipher.init(Cipher.ENCRYPT_MODE, m_keyEncrypt);
			String sEncrypted = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
			return sEncrypted;
		} catch (GeneralSecurityException ex) {
			throw new GeneralSecurityException(ex.getLocalizedMessage(), ex);
		} catch (UnsupportedEncodingException e) {	// should never happen
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", STRING_ENCODING));
		}
	}
	
	/** Decrypt the encrypted text sEncrypted
	 * 
	 * @param sEncrypted The encrypted text to be decrypted
	 * @return The clear text
	 * @throws GeneralSecurityException
	 */
	public String decrypt(String sEncrypted) throws GeneralSecurityException
	{
		try {
			byte[] encrypedPwdBytes = Base64.decode(sEncrypted, Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance(m_sEncryptionMethod);
			cipher.init(Cipher.DECRYPT_MODE, m_keyEncrypt);
			String sPlainText = new String(cipher.doFinal(encrypedPwdBytes), STRING_ENCODING);
			return sPlainText;
		} catch (GeneralSecurityException ex) {
			throw new GeneralSecurityException(ex.getLocalizedMessage(), ex);
		} catch (UnsupportedEncodingException e) {	// should never happen
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", STRING_ENCODING));
		}
	}
	
//!!! private methods
	
	/** Generate the encryption key
	 * 
	 * @param The encrption method
	 * @param The encryption phrase
	 * @return The encryption key
	 * @throws GeneralSecurityException
	 */
	private SecretKey generateKey(E_EncryptionMethods eMethod, String sPhrase) throws GeneralSecurityException
	{
		try {
			byte[] abPhrase = sPhrase.getBytes(STRING_ENCODING);
			final SecretKey key;
			
			switch(eMethod)
			{
			case EM_DES:
					KeySpec keySpec = new DESKeySpec(abPhrase);
					SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(encryptionMethodtoString(eMethod));
					key = keyFactory.generateSecret(keySpec);
					break;
			default:
				throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported", eMethod.toString()));
			}
			return key;
			
		} catch (GeneralSecurityException ex) {
			throw new GeneralSecurityException(ex.getLocalizedMessage(), ex);
		} catch (UnsupportedEncodingException e) {	// should never happen
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", STRING_ENCODING));
		}
	}
	
	/** Return the encryption method as string
	 * 
	 * @param The encryption method
	 * @return The encryption method as string
	 */
	private String encryptionMethodtoString(E_EncryptionMethods eMethod)
	{
		switch(eMethod)
		{
		case EM_DES:	return "DES";	
		default:
			throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported", eMethod.toString()));
		}
	}
	
//!!! getter
	
	/** Returns the encryption method */
	public E_EncryptionMethods getEncryptionMethod()
	{
		return m_eEncryptionMethod;
	}
	
	/** Returns the encryption phrase */
	public String getPhrase()
	{
		return m_sPhrase;
	}
	
//!!! protected getter/setter
	
	/** Returns the encryption key */
	protected SecretKey getEncryptionKey()
	{
		return m_keyEncrypt;
	}
	
	/** Sets the encryption key */
	protected void setEncryptionKey(SecretKey keyEncrypt)
	{
		m_keyEncrypt = keyEncrypt;
	}
}
