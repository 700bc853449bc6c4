/*
 * Builds random hex strings from SecureRandom bytes and SHA-256 digests in hex, with Hex.encode
 * doing the encoding for both.
 */
package com.iflytek.seclib.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Utility class for secure random strings and hashing
 *  
 */
public class CryptoUtil {

	/**
	 * Generate secure random hex string of the given length (at least 10)
	 */
	public static String getRandomString(int length) {
		if (length < 10) {
			throw new RuntimeException("The length of random string should be >= 10");
		}
		boolean isEvenLength = (length % 2 == 0);
		// The byte count is half the requested length rounded up. Example: length 11 takes 6
		// bytes, and for an odd length the encoded string is then cut to 11 characters.
		int bytesLength = isEvenLength ? (length / 2) : (length / 2 + 1);
		byte[] randomBytes = new byte[bytesLength];
		SecureRandom random = new SecureRandom();
		random.nextBytes(randomBytes);
		String hexRandStr = Hex.encode(randomBytes);

		return isEvenLength ? hexRandStr : hexRandStr.substring(0, length);
	}

	/**
	 * Get sha2 hash string with salt. Message digest = sha2(data + salt)
	 */
	public static String sha2(String data, String salt) throws NoSuchAlgorithmException {
		// The salt is appended to the data before hashing, so sha2("a", "b") equals sha2("ab").
		return sha2(data + salt);
	}

	/**
	 * Get sha2 hash string without salt.
	 */
	public static String sha2(String data) throws NoSuchAlgorithmException {
		MessageDigest sha256 = MessageDigest.getInstance(Constant.ALG_SHA2);
		// getBytes uses the platform default charset, so the same non-ASCII text can hash
		// differently on JVMs with different defaults.
		byte[] hash = sha256.digest(data.getBytes());
		return Hex.encode(hash);
	}
}
