/*
 * Checks XSSHelper encoding by context: each EncType escapes in its own way, several types run
 * left to right, an except string lists characters to leave alone, and URL only validates.
 */
package com.iflytek.seclib.xss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.iflytek.seclib.SecLib;
import com.iflytek.seclib.common.SecureException;

import org.junit.Test;

public class XSSHelperTest {

	@Test
	public void eachEncTypeEscapesInItsContext() {
		// HTML encoding is the default, and it turns every non-alphanumeric character, spaces
		// included, into a hex entity.
		assertEquals("&#x3C;a&#x20;href&#x3D;&#x27;x&#x27;&#x3E;", SecLib.xss.handle("<a href='x'>"));
		assertEquals("Ab1&#x3C;", XSSHelper.handle("Ab1<", EncType.HTML));
		assertEquals("\\x27\\x0A\\u4E2D", XSSHelper.handle("'\n\u4e2d", EncType.JS));
		assertEquals("a%20b%26%E4%B8%AD", XSSHelper.handle("a b&\u4e2d", EncType.URLPARAM));
		assertEquals("a\\3B \\7D ", XSSHelper.handle("a;}", EncType.CSS));
	}

	@Test
	public void typesApplyInOrderAndExceptCharIsKept() {
		assertEquals("&#x5C;x3C", XSSHelper.handle("<", EncType.JS, EncType.HTML));
		// Order matters: HTML then JS also encodes the entity's own &, # and ; characters.
		assertEquals("\\x26\\x23x3C\\x3B", XSSHelper.handle("<", EncType.HTML, EncType.JS));
		assertEquals("a b,&#x3C;", XSSHelper.handle("a b,<", " ,", EncType.HTML));
		assertEquals("a b%3C", XSSHelper.handle("a b<", " ", EncType.URLPARAM));
		assertEquals("a&#x20;", XSSHelper.handle("a ", ""));
	}

	@Test
	public void urlSchemeIsChecked() {
		for (String url : new String[] { "/a/b?c=1", "http://x.example/", "HTTPS://x.example/p" }) {
			assertEquals(url, XSSHelper.handle(url, EncType.URL));
		}
		// A javascript scheme is refused even with mixed case and a leading space, and so is a URL
		// that contains a space.
		for (String url : new String[] { "javascript:alert(1)", " JavaScript:alert(1)", "http://a b" }) {
			try {
				XSSHelper.handle(url, EncType.URL);
				fail("accepted " + url);
			} catch (SecureException expected) {
			}
		}
	}
}
