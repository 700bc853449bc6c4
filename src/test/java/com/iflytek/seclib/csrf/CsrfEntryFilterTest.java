/*
 * Drives the CSRF filter through Browser. Each session gets its token from a response header, and
 * the tests check where the token may travel: form field or request header, but not a GET query
 * string. They also check that the Referer must name this host. A refusal shows up only as status
 * 500 with the filter's message. The last test starts its own context whose configuration lists
 * only exempt URLs.
 */
package com.iflytek.seclib.csrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.iflytek.seclib.example.Browser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CsrfEntryFilter as installed by the example web.xml (TokenInRespHeader and CheckReferer on);
 * a refused request makes the filter throw, which the container answers with 500.
 */
public class CsrfEntryFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tokenFromResponseHeaderPassesAsParameterOrHeader() throws Exception {
		Browser b = new Browser();
		String token = b.csrfToken();
		assertNotNull(token);
		// Tokens are 64 lower-case hex characters, the length of a SHA-256 digest.
		assertTrue(token, token.matches("[0-9a-f]{64}"));
		String referer = Browser.ownReferer();
		assertEquals(200, b.post("/transfer", "amount=1&IFLYTEK_CSRFTOKEN=" + token, "Referer", referer).code);
		assertEquals("POST /transfer ok", b.body);
		// The token may come as a request header instead of a form field, and the response repeats
		// the same token, so it does not change within the session.
		assertEquals(200, b.post("/account/close", "x=1", "IFLYTEK_CSRFTOKEN", token, "Referer", referer).code);
		assertEquals(token, b.header("IFLYTEK_CSRFTOKEN"));
	}

	@Test
	public void protectedPostWithoutValidTokenIsRefused() throws Exception {
		Browser b = new Browser();
		String token = b.csrfToken();
		String referer = Browser.ownReferer();
		assertEquals(500, b.post("/transfer", "amount=1", "Referer", referer).code);
		assertTrue(b.body.contains("Do not have valid CSRF token"));
		// Every occurrence of the first character becomes 'x', which is not a hex digit, so the
		// altered token can never match.
		assertEquals(500, b.post("/transfer", "IFLYTEK_CSRFTOKEN=" + token.replace(token.charAt(0), 'x'), "Referer", referer).code);
		// A fresh Browser has no session cookie, so a token from another session is refused.
		assertEquals(500, new Browser().post("/transfer", "IFLYTEK_CSRFTOKEN=" + token, "Referer", referer).code);
		// A token in a GET query string is refused even on a public path.
		assertEquals(500, b.get("/public/page?IFLYTEK_CSRFTOKEN=" + token).code);
		// A GET to a protected path, and POSTs to paths the example configuration leaves open,
		// need no token.
		assertEquals(200, b.get("/transfer").code);
		assertEquals(200, new Browser().post("/public/page", "x=1").code);
		assertEquals(200, new Browser().post("/report", "x=1").code);
	}

	@Test
	public void refererMustBeThisHost() throws Exception {
		Browser b = new Browser();
		String form = "IFLYTEK_CSRFTOKEN=" + b.csrfToken();
		assertEquals(500, b.post("/transfer", form, "Referer", "http://evil.example/page").code);
		// A POST with no Referer is refused just like one from a foreign host.
		assertEquals(500, b.post("/transfer", form).code);
		assertEquals(200, b.post("/transfer", form, "Referer", Browser.ownReferer()).code);
	}

	@Test
	public void withoutProtectedUrlsEveryUnlistedPathIsProtected() throws Exception {
		File conf = tmp.newFile("csrf.json");
		// The configuration has no ProtectedURLs, only exemptions: a wildcard prefix, and exact
		// paths with a query.
		Files.write(conf.toPath(), "{\"NotProtectedURLs\": [\"/open/*\", \"/form?step=1\", \"/form?step=3\"]}".getBytes(StandardCharsets.UTF_8));
		Server server = Browser.startWithFilter(CsrfEntryFilter.class, "ConfigFile", conf.getPath());
		try {
			String r = Browser.url(server) + "/r";
			byte[] form = "x=1".getBytes(StandardCharsets.UTF_8);
			String type = "application/x-www-form-urlencoded";
			assertEquals(200, new Browser().send("POST", r + "/open/a", type, form).code);
			assertEquals(200, new Browser().send("POST", r + "/form?step=1", type, form).code);
			// step=2 is not listed, so the same path with another query is protected.
			assertEquals(500, new Browser().send("POST", r + "/form?step=2", type, form).code);
			assertEquals(500, new Browser().send("POST", r + "/other", type, form).code);
		} finally {
			server.stop();
		}
	}
}
