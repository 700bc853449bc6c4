/*
 * Checks shared helpers in isolation: the length and alphabet of random strings, SHA-256 hex
 * digests, the version banner printed by main, and the feature switches read from the test
 * classpath.
 */
package com.iflytek.seclib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.iflytek.seclib.Version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CommonTest {

	@Test
	public void randomStringIsHexOfTheAskedLength() {
		assertTrue(CryptoUtil.getRandomString(10).matches("[0-9a-f]{10}"));
		assertTrue(CryptoUtil.getRandomString(33).matches("[0-9a-f]{33}"));
		try {
			CryptoUtil.getRandomString(9);
			fail("accepted length 9");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void sha2IsSha256Hex() throws Exception {
		// The standard SHA-256 test vector for "abc". The second call shows that the varargs parts
		// are hashed as one concatenated input.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CryptoUtil.sha2("abc"));
		assertEquals(CryptoUtil.sha2("abc"), CryptoUtil.sha2("a", "bc"));
	}

	@Test
	public void versionMainPrintsTagLine() {
		// System.out is restored in finally, so a failing main cannot leave output captured for
		// later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			Version.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().startsWith("[SecureLib] version 1.0.2 - "));
		assertTrue(buf.toString(), buf.toString().contains("Copyright"));
	}

	/** test resource config/seclib.properties turns the XSS switch off */
	@Test
	public void switchesReadFromClasspathProperties() {
		assertFalse(SecLibConfiguration.isXssOpen());
		// The other switches are expected on, whether the properties file sets them or not.
		assertTrue(SecLibConfiguration.isSqliOpen());
		assertTrue(SecLibConfiguration.isWafOpen());
		assertTrue(SecLibConfiguration.isAcfOpen());
	}
}
