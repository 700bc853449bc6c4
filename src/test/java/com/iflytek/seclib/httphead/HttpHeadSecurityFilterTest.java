/*
 * Checks the response headers that the HTTP-header filter adds under the example web.xml. The
 * tests cover the headers turned on by init parameters, Strict-Transport-Security only for
 * requests forwarded as HTTPS, URL exceptions, and the re-sending of named request cookies with
 * HttpOnly and an expiry.
 */
package com.iflytek.seclib.httphead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iflytek.seclib.example.Browser;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

/**
 * HttpHeadSecurityFilter as installed by the example web.xml
 */
public class HttpHeadSecurityFilterTest {

	@Test
	public void headersTurnedOnByInitParameters() throws Exception {
		Browser b = new Browser().get("/login");
		assertEquals(200, b.code);
		assertEquals("SAMEORIGIN", b.header("X-Frame-Options"));
		assertEquals("nosniff", b.header("X-Content-Type-Options"));
		// "1" here, unlike SecureHeaderHelper's default "0", because the filter takes the value
		// from its configuration.
		assertEquals("1", b.header("X-XSS-Protection"));
		assertEquals("default-src 'self'", b.header("Content-Security-Policy"));
		assertEquals("default-src 'self'", b.header("X-Content-Security-Policy"));
		assertEquals("default-src 'self'", b.header("X-Webkit-CSP"));
		assertEquals("script-src 'self'", b.header("Content-Security-Policy-Report-Only"));
		assertEquals("no-store, no-cache, must-revalidate", b.header("Cache-Control"));
		assertEquals("no-cache", b.header("Pragma"));
		assertTrue(b.header("Content-Type"), b.header("Content-Type").startsWith("text/html"));
		// HSTS is withheld over plain HTTP.
		assertNull("HSTS over plain HTTP", b.header("Strict-Transport-Security"));
		// The headers are also on the 302 that the access rule sends for /admin/panel.
		assertEquals("no-store, no-cache, must-revalidate", new Browser().get("/admin/panel").header("Cache-Control"));
	}

	@Test
	public void hstsOnlyOnHttps() throws Exception {
		// X-Forwarded-Proto https makes the request count as HTTPS.
		Browser b = new Browser().get("/login", "X-Forwarded-Proto", "https");
		assertEquals("max-age=600; includeSubdomains", b.header("Strict-Transport-Security"));
	}

	@Test
	public void exceptUrlsGoWithoutTheirHeader() throws Exception {
		// Both excepted URLs lose only X-Frame-Options; the other headers stay.
		for (String path : new String[] { "/public/page", "/embed" }) {
			Browser b = new Browser().get(path);
			assertEquals(200, b.code);
			assertNull(path, b.header("X-Frame-Options"));
			assertEquals("nosniff", b.header("X-Content-Type-Options"));
		}
		// The /embed exception matches that path only, not its sub-paths.
		assertEquals("SAMEORIGIN", new Browser().get("/embed/more").header("X-Frame-Options"));
	}

	@Test
	public void namedCookieIsResentHttpOnly() throws Exception {
		// JSESSIONID and lang are re-sent, and other is not.
		Browser b = new Browser().get("/login", "Cookie", "JSESSIONID=abc123; lang=zh; other=1");
		assertEquals(2, b.headers("Set-Cookie").size());
		// Two Set-Cookie headers in no fixed order: when the first is lang, the JSESSIONID one is
		// the second.
		String setCookie = b.headers("Set-Cookie").get(b.header("Set-Cookie").startsWith("lang=zh; path=/; ") ? 1 : 0);
		assertTrue(setCookie, setCookie.startsWith("JSESSIONID=abc123; path=/; "));
		assertTrue(setCookie, setCookie.contains("HttpOnly"));
		String expires = setCookie.substring(setCookie.indexOf("Expires=") + 8);
		// Expires must be about one hour ahead. Between 59 and 60 minutes allows for truncation
		// and the time the request takes.
		long minutes = Duration.between(Instant.now(), ZonedDateTime.parse(expires, DateTimeFormatter.RFC_1123_DATE_TIME)).toMinutes();
		assertTrue(expires, minutes >= 59 && minutes <= 60);
		assertFalse("Secure only over HTTPS: " + setCookie, setCookie.contains("Secure"));
		setCookie = new Browser().get("/login", "Cookie", "JSESSIONID=abc123", "X-Forwarded-Proto", "https")
				.header("Set-Cookie");
		assertTrue(setCookie, setCookie.contains("Secure; HttpOnly"));
		// A request that has only an unnamed cookie gets no Set-Cookie.
		assertTrue(new Browser().get("/login", "Cookie", "other=1").headers("Set-Cookie").isEmpty());
	}
}
