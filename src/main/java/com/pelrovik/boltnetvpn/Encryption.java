/*
 * Decrypts Base64 AES-CBC text with a hex-encoded key and an IV taken from a string's bytes, and
 * computes zero-padded MD5 hex digests. Both methods return an empty string instead of throwing.
 */
package com.pelrovik.boltnetvpn;

import android.util.Base64;

import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

	public static String aesDecrypt(String source, String encryptionKey, String iv) {
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(hexStringToByteArray(encryptionKey), "AES");
			IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);

			byte[] encrypted = Base64.decode(source, 0);
			// NoPadding means the decoded input must be a whole number of 16-byte blocks; any
			// failure lands in the catch and yields "".
			byte[] original = cipher.doFinal(encrypted);
			return new String(original);
		} catch (Exception ex) {
			ex.printStackTrace(new PrintStream(System.out));
			return "";
		}
	}

	private static byte[] hexStringToByteArray(String s) {
		// Reads hex digit pairs, so "0aff" gives {0x0A, 0xFF}; a trailing odd digit is ignored by
		// the integer division.
		int len = s.length() / 2;
		byte[] b = new byte[len];
		for(int i = 0; i < len; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	public static String md5(String inputString) {
		String md5;
		try {
			//Create MessageDigest object for MD5
			MessageDigest digest = MessageDigest.getInstance("MD5");

			//Update input string in message digest
			digest.update(inputString.getBytes());
			//Converts message digest value in base 16 (hex)
			md5 = new BigInteger(1, digest.digest()).toString(16);

			// BigInteger drops leading zeros, so the hex digest is left-padded to 32 digits; "abc"
			// alone would become "00…abc".
			md5 = String.format("%32s", md5).replace(' ', '0');

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}

		return md5;
	}

}
