/*
 * Holds an X509 certificate supplied as Base64 text or raw bytes and checks it against an RSA
 * public key given at construction. set clears the stored expiration and parses the certificate.
 * validate then verifies the signature against that key and compares the subject DN with the
 * expected name, either exactly or as a prefix. It records the outcome in expiration, which
 * getExpirationDate returns. A positive expiration short-circuits later validate calls until set
 * is called again, and the class serves as its own ValidationListener with an empty callback.
 */
package com.milerio.license.certificate;

import com.milerio.license.ILicense;
import com.milerio.license.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * License implementation validating X509 certificates
 */
public class CertificateLicense implements ILicense<String>, ILicense.ValidationListener {

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// STATIC
	// /////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Read all data from the given stream
	 * 
	 * @param is the stream to read
	 * @return read bytes
	 * @throws Exception if error occurred
	 */
	public static byte[] read(InputStream is) throws Exception {
		// Copies only the bytes each read call filled until read returns -1 at end of stream; the
		// finally block closes the stream even when reading throws, so the caller hands the stream
		// over to this method.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			final byte[] buff = new byte[1024];
			int size;
			while ((size = is.read(buff)) >= 0)
				bos.write(buff, 0, size);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return bos.toByteArray();
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// INSTANCE
	// /////////////////////////////////////////////////////////////////////////////////////////////

	private PublicKey publicKey;

	/**
	 * Parsed certificate; stays null until one of the set methods succeeds.
	 */
	private X509Certificate certficate;

	/**
	 * Validation state: 0 means not yet validated, a positive value is the certificate's notAfter
	 * time in epoch milliseconds, -2 means missing or rejected, -1 means an unexpected error
	 * during validation.
	 */
	private long expiration;

	private String subjectName;

	/**
	 * When true the subject DN only has to begin with subjectName, otherwise it must equal it.
	 */
	private boolean startWith;
	
	private int type;
	
	// /////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC
	// /////////////////////////////////////////////////////////////////////////////////////////////

	public CertificateLicense(String apkPublicKey, String subjectName, int type) throws Exception {
		// Defaults to exact subject name matching.
		this(apkPublicKey, subjectName, false, type);
	}

	public CertificateLicense(String apkPublicKey, String subjectName, boolean startWith, int type) throws Exception {
		// After Base64 decoding the key must be an RSA key in X.509 encoding; a malformed key
		// makes the constructor throw.
		final KeyFactory keyFactory = KeyFactory.getInstance("RSA");//$NON-NLS-1$
		final X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(Base64.decode(apkPublicKey));
		publicKey = keyFactory.generatePublic(encodedKeySpec);
		certficate = null;
		expiration = 0;
		this.subjectName = subjectName;
		this.startWith = startWith;
		this.type = type;
	}

	/**
	 * @return the certificate
	 */
	public X509Certificate getX509Certificate() {
		return certficate;
	}

	@Override
	public void set(final String certData) throws Exception {
		set(Base64.decode(certData));
	}

	@Override
	public String get() {
		String s = null;
		if (certficate != null) {
			try {
				// Returns null when no certificate is set or encoding fails, in which case the
				// error is only printed.
				s = Base64.encode(certficate.getEncoded());
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return s;
	}

	public CertificateLicense set(final byte[] certData) throws Exception {
		// Clearing expiration first makes the next validate check the new certificate instead of
		// reporting a cached result; if parsing throws, the previous certificate stays but will be
		// validated again.
		expiration = 0;
		certficate = X509Certificate.getInstance(certData);
		return this;
	}

	@Override
	public boolean validate(final ValidationListener listener) {
		// Only a positive value counts as cached, so after -1 or -2 the checks run again on every
		// call.
		if (expiration > 0) {
			listener.onValidation(this, "Cached value", null);
		} else if (certficate == null) {
			expiration = -2L;
			listener.onValidation(this, "Missing certificate", null);
		} else {
			try {
				// Failures surface as exceptions: CertificateException subtypes lead to -2 below,
				// while other exceptions such as signature or key errors lead to -1.
				certficate.verify(publicKey);

				final String name = certficate.getSubjectDN().getName();
				boolean iqtValidation;
				if (startWith) {
					// Example: subjectName "CN=App" matches the DN "CN=App, O=X" only in prefix
					// mode.
					iqtValidation = name.startsWith(subjectName);
				} else {
					iqtValidation = name.equals(subjectName);
				}
				if (iqtValidation) {
					// Storing the notAfter instant makes later validate calls report "Cached
					// value" without verifying again.
					expiration = certficate.getNotAfter().getTime();
	
					listener.onValidation(this, "Application certificated", null);
				} else {
					expiration = -2L;
					listener.onValidation(this, "Invalid application " + name, null);
				}
			} catch (CertificateException ex) {
				expiration = -2L;
				listener.onValidation(this, "Invalid certificated", ex);
			} catch (Exception ex) {
				expiration = -1L;
				listener.onValidation(this, "Error in validating certificate", ex);
			}
		}
		// Always returns true; the real outcome is reported through the listener and
		// getExpirationDate.
		return true;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public long getExpirationDate() {
		return expiration;
	}

	/**
	 * Does nothing as the certificate is loaded explicitly in {@link #set(byte[])}
	 * and {@link #set(String)}
	 */
	public void reset() {
	}

	@Override
	/**
	 * Does nothing as the certificate is only cached in RAM
	 */
	public void dispose() {
	}

	// -------------------------------------------------------------------------
	// ValidationListener
	// -------------------------------------------------------------------------

	@Override
	public void onValidation(ILicense<?> l, String message, Throwable ex) {
	}
}
