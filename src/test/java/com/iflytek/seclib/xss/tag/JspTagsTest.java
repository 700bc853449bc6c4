/*
 * Loads the example page tags.jsp through Browser and checks what its tags write. The CSRF tags
 * must write the session's token, which the filter then accepts on a POST. The write tag must
 * format and encode values, or print an error in their place.
 */
package com.iflytek.seclib.xss.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.seclib.example.Browser;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The three tags from META-INF/seclib.tld on the example page tags.jsp
 */
public class JspTagsTest {

	/**
	 * n goes into the query without encoding, so callers pass plain numbers, and a reply other
	 * than 200 fails with the page body as the message.
	 */
	private static String page(Browser b, String q, String n, String url) throws Exception {
		b.get("/tags.jsp?q=" + URLEncoder.encode(q, "UTF-8") + "&n=" + n + "&url=" + URLEncoder.encode(url, "UTF-8"));
		assertEquals(b.body, 200, b.code);
		return b.body;
	}

	@Test
	public void csrfTagsWriteTheSessionTokenThatTheFilterAccepts() throws Exception {
		Browser b = new Browser();
		String body = page(b, "x", "1", "/next");
		Matcher input = Pattern.compile("<input type=\"hidden\" name=\"IFLYTEK_CSRFTOKEN\" value=\"([0-9a-f]{64})\">").matcher(body);
		assertTrue(body, input.find());
		String token = input.group(1);
		assertTrue(body, body.contains("<script>$(function() {"));
		assertTrue(body, body.contains("value='" + token + "' />\";"));
		assertTrue(body, body.contains("$(tokenField).val('" + token + "');"));
		assertEquals(200, b.post("/transfer", "amount=1&IFLYTEK_CSRFTOKEN=" + token, "Referer", Browser.ownReferer()).code);
		// The same token sent from a new Browser, which does not share the first one's session, is
		// refused with 500.
		assertEquals(500, new Browser().post("/transfer", "amount=1&IFLYTEK_CSRFTOKEN=" + token, "Referer", Browser.ownReferer()).code);
	}

	@Test
	public void writeFormatsAndEncodes() throws Exception {
		String body = page(new Browser(), "<script>'", "1234567.891", "http://x.example/a");
		assertTrue(body, body.contains("<p id=\"html\">&#x3C;script&#x3E;&#x27;\n</p>"));
		assertTrue(body, body.contains("<p id=\"bean\">&#x3C;script&#x3E;&#x27;\n</p>"));
		assertTrue(body, body.contains("var q = '&#x5C;x3Cscript&#x5C;x3E&#x5C;x27\n';"));
		// 1234567.891 is shown as 1,234,567.89 and then HTML-encoded, so the commas and the dot
		// become entities.
		assertTrue(body, body.contains("<p id=\"number\">1&#x2C;234&#x2C;567&#x2E;89\n</p>"));
		assertTrue(body, body.contains("href=\"http://x.example/a\n\""));
	}

	@Test
	public void writeErrors() throws Exception {
		String body = page(new Browser(), "x", "1", "javascript:alert(1)");
		// An unsafe URL does not fail the page; the tag writes an error text where the URL would
		// go.
		assertTrue(body, body.contains("href=\"ERROR: Failed to encode / validate this data\n\""));
		Browser b = new Browser().get("/tags.jsp?n=1&url=/next");
		assertEquals("write with neither value nor name", 500, b.code);
		assertTrue(b.body, b.body.contains("can not be null at the same time"));
	}
}
