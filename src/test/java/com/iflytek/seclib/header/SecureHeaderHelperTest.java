/*
 * Runs SecureHeaderHelper and the secure cookie types inside a real Jetty servlet, then reads the
 * raw response through Browser. The helper's default header values, the added CSP header and the
 * attributes of both cookies must reach the client.
 */
package com.iflytek.seclib.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.seclib.example.Browser;
import com.iflytek.seclib.header.SecureHeaderHelper.SecureHeader;
import com.iflytek.seclib.httphead.cookie.SecurityCookie;

import java.net.InetSocketAddress;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

/**
 * SecureHeaderHelper and the secure cookies, called from a servlet in Jetty
 */
public class SecureHeaderHelperTest {

	/**
	 * Writes the default headers, a CSP header and two cookies, then writes no body.
	 */
	public static class HeaderServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
			SecureHeaderHelper helper = new SecureHeaderHelper();
			helper.addDefaultSecureHeaders(resp);
			helper.addSecureHeader(resp, SecureHeader.ContentSecurityPolicy, "default-src 'none'");
			// This cookie is built from name and value only, yet the test below expects Secure and
			// HttpOnly on it.
			resp.addCookie(new Cookie("sid", "s1"));
			resp.addCookie(new SecurityCookie("pref", "p1", "shop.example", 120, "/shop"));
		}
	}

	@Test
	public void headersAndSecureCookiesReachTheResponse() throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		new ServletContextHandler(server, "/").addServlet(HeaderServlet.class, "/h");
		server.start();
		try {
			Browser b = new Browser().send("GET", Browser.url(server) + "/h", null, null);
			assertEquals(200, b.code);
			assertEquals("SAMEORIGIN", b.header("X-Frame-Options"));
			// 2592000 s is 30 days.
			assertEquals("max-age=2592000; includeSubDomains", b.header("Strict-Transport-Security"));
			assertEquals("nosniff", b.header("X-Content-Type-Options"));
			assertEquals("0", b.header("X-XSS-Protection"));
			// The header may appear more than once, so any value may match.
			assertTrue(b.headers("Content-Security-Policy").toString(), b.headers("Content-Security-Policy").contains("default-src 'none'"));
			// Spaces are removed and case is folded, so "text/html; charset=UTF-8" also matches.
			assertEquals("text/html;charset=utf-8", b.header("Content-Type").replace(" ", "").toLowerCase());

			List<String> cookies = b.headers("Set-Cookie");
			// Exactly two cookies: the servlet never opens a session, so no JSESSIONID appears.
			assertEquals(cookies.toString(), 2, cookies.size());
			for (String cookie : cookies) {
				String c = cookie.toLowerCase();
				assertTrue(cookie, c.contains("; secure") && c.contains("; httponly"));
				// Cookies are told apart by prefix, since their order is not fixed.
				if (c.startsWith("pref=p1;")) {
					assertTrue(cookie, c.contains("domain=shop.example") && c.contains("max-age=120") && c.contains("path=/shop"));
				} else {
					assertTrue(cookie, c.startsWith("sid=s1;"));
				}
			}
		} finally {
			server.stop();
		}
	}
}
