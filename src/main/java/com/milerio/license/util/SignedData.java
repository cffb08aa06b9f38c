/*
 * Packs a stream into a zip whose "data" entry holds the raw bytes and whose "signature" entry
 * holds an RSA signature over those same bytes, and reads such a zip back while checking that
 * signature. save writes each chunk both to the zip entry and to the Signature. open wraps the zip
 * in a stream that feeds every byte read to a verifier. When the data entry ends, that stream
 * reads the signature entry and throws IOException if it does not match. main loads a key pair or
 * creates one, optionally signs an input file into a new output file, then reads that file back
 * through open and prints it.
 */
package com.milerio.license.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SignedData {

	public static final String SECTION_DATA = "data";
	public static final String SECTION_SIGN = "signature";

	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	public static void main(String[] args) {
		File fileOut = null;
		File fileIn = null;
		try {
			File keyStoreFile = new File("/home/jdoe/.android/debug.keystore");
			String keyStorePswd = "android";
			String keyStoreAlias = "androiddebugkey";

			// Options that take a value consume the next argument through ++j. -p takes no value
			// and clears the password so that it is prompted for. Unknown arguments are ignored.
			for (int j = 0; j < args.length; j += 1) {
				switch (args[j]) {
				case "-i":
					fileIn = new File(args[++j]);
					break;

				case "-o":
					fileOut = new File(args[++j]);
					break;

				case "-k":
					keyStoreFile = new File(args[++j]);
					break;

				case "-a":
					keyStoreAlias = args[++j];
					break;

				case "-p":
					keyStorePswd = null;
					break;
				}
			}

			KeyPair keyPair;
			if (keyStoreFile.exists()) {
				if (keyStorePswd == null) {
					System.out.println("Insert password:");
					byte[] buff = new byte[128];
					int size = System.in.read(buff);
					// The last byte read is dropped, which removes the line terminator typed after
					// the password.
					keyStorePswd = new String(buff, 0, size - 1);
				}

				System.out.println("Reading information from " + keyStoreFile +
						" using alias " + keyStoreAlias + "...");

				KeyStore keyStore = KeyStore.getInstance("JKS", "SUN");
				keyStore.load(new FileInputStream(keyStoreFile), keyStorePswd.toCharArray());

				keyPair = new KeyPair(
						keyStore.getCertificate(keyStoreAlias).getPublicKey(),
						(PrivateKey) keyStore.getKey(keyStoreAlias, keyStorePswd.toCharArray()));

			} else {
				System.out.println("Creating keys...");
				// Without a keystore each run generates a new key pair, so the check below only
				// succeeds for output signed within the same run.
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
				kpg.initialize(1024);
				keyPair = kpg.generateKeyPair();
			}

			if (fileOut != null) {
				// An existing output file is never overwritten; it is only checked.
				if (fileIn != null && !fileOut.exists()) {
					System.out.println("Creating output file " + fileOut + " with data from " + fileIn + "...");
					save(new FileInputStream(fileIn), keyPair.getPrivate(), new FileOutputStream(fileOut));
				}

				System.out.println("Check file " + fileOut + " ...");
				// The copy loop receives -1 only after the signature entry has been verified, so a
				// mismatch ends it with an IOException instead.
				InputStream in = open(new FileInputStream(fileOut), keyPair.getPublic());
				byte[] buff = new byte[4096];
				for (;;) {
					int size = in.read(buff);
					if (size < 0) {
						break;
					}
					System.out.write(buff, 0, size);
				}
				in.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Data must be the first entry and the signature the second, because the reader requires that
	 * order.
	 */
	public static void save(InputStream in, PrivateKey privateKey,
			OutputStream out) throws Exception {
		ZipOutputStream zos = new ZipOutputStream(out);
		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);

		sig.initSign(privateKey);

		zos.putNextEntry(new ZipEntry(SECTION_DATA));
		final byte[] buff = new byte[4096];
		for (;;) {
			int size = in.read(buff);
			if (size < 0) {
				break;
			}
			zos.write(buff, 0, size);
			sig.update(buff, 0, size);
		}
		zos.closeEntry();

		zos.putNextEntry(new ZipEntry(SECTION_SIGN));
		// sign() runs only after the whole input has been fed to it, so the signature covers every
		// byte of the data entry.
		zos.write(sig.sign());
		zos.closeEntry();

		zos.finish();
		zos.close();
	}

	public static InputStream open(InputStream in, PublicKey publicKey)
			throws Exception {
		return new MyInputStream(in, publicKey);
	}

	private static class MyInputStream extends InputStream {

		private ZipInputStream zis;
		private Signature digest;

		public MyInputStream(InputStream in, PublicKey publicKey)
				throws Exception {
			zis = new ZipInputStream(in);
			digest = Signature.getInstance(SIGNATURE_ALGORITHM);
			digest.initVerify(publicKey);
			// The constructor positions the zip on its first entry, so reads start inside the data
			// section.
			ZipEntry entry = zis.getNextEntry();
			if (!entry.getName().equals(SECTION_DATA)) {
				throw new Exception("No data section found");
			}
		}

		@Override
		public int read() throws IOException {
			int res = zis.read();
			// End of stream is mapped to a negative length so that single-byte reads reach the
			// same verification branch as buffer reads.
			updateSignature(new byte[] { (byte) res }, 0, res != -1 ? 1 : -1);
			return res;
		}

		@Override
		public int read(byte[] buff) throws IOException {
			int res = zis.read(buff);
			updateSignature(buff, 0, res);
			return res;
		}

		@Override
		public int read(byte[] buff, int offset, int len) throws IOException {
			int res = zis.read(buff, offset, len);
			// zis returns -1 at the end of the data entry, and that negative length starts
			// verification.
			updateSignature(buff, offset, res);
			return res;
		}

		/**
		 * Feeds the read data into the signature; at the end of the data
		 * section (negative length) reads and verifies the signature section.
		 */
		private boolean updateSignature(byte[] buff, int offset, int len)
				throws IOException {

			boolean res = false;
			if (zis != null) {
				if (len >= 0) {
					try {
						digest.update(buff, offset, len);
						res = true;
					} catch (SignatureException ex) {
						throw new IOException("Error while creating signature: " + ex.getMessage());
					}

				} else {
					// closeEntry skips any unread data before moving to the signature entry.
					zis.closeEntry();
					ZipEntry entry = zis.getNextEntry();
					if (!entry.getName().equals(SECTION_SIGN)) {
						throw new IOException("No signature section found");
					}

					byte[] signature = new byte[4096];
					// The signature is taken from a single read into a 4096-byte buffer; a
					// 1024-bit RSA signature is 128 bytes.
					int size = zis.read(signature);
					try {
						res = digest.verify(signature, 0, size);
					} catch (Throwable ex) {
						throw new IOException("Error while checking hash: " + ex.getMessage());
					}
					if (!res) {
						throw new IOException("Data are corrupted");
					}
				}
			}
			return res;
		}
	}
}
