/*
 * Exercises the access-control filter from the outside. Most tests send requests through Browser
 * to the example application and read the status code and Location header that each rule produces.
 * The reload and startup tests start their own Jetty context with a rule file in a temporary
 * folder and stop it afterwards. One test parses and evaluates expressions directly, without HTTP.
 */
package com.iflytek.seclib.acf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.iflytek.seclib.acf.rulechecker.TestChecker;
import com.iflytek.seclib.example.Browser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AcfEntryFilter with the rules of config/access_control.json as installed by the example web.xml
 * (RuleCheckFail redirects to /login), and with rule files on disk.
 */
public class AcfEntryFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Used as a role in the reload test. With isAdmin renamed isRoot, it also serves as a rule
	 * whose method does not exist.
	 */
	private static final String ADMIN_CHECK = "com.iflytek.seclib.acf.rulechecker.AAChecker.isAdmin()";

	/**
	 * A failed rule must answer 302 with the application's absolute /login URL.
	 */
	private static void assertRedirectedToLogin(Browser b) throws Exception {
		assertEquals(302, b.code);
		assertEquals(Browser.root() + "/login", b.header("Location"));
	}

	@Test
	public void roleThatHoldsReachesTheServletAndFailingOneIsRedirected() throws Exception {
		Browser b = new Browser();
		assertEquals(200, b.get("/public/x").code);
		assertEquals("GET /public/x ok", b.body);
		assertRedirectedToLogin(b.get("/admin/panel"));
		// A path parameter after /member must still fall under the /member rule.
		assertRedirectedToLogin(b.get("/member;jsessionid=x"));
		// The servlet stores the userid in the session, and this Browser resends the session
		// cookie, so the next request counts as the admin.
		b.get("/login?userid=useridofadmin");
		assertEquals(200, b.get("/admin/panel").code);
		// A path that no rule names still reaches the servlet.
		assertEquals(200, new Browser().get("/nowhere").code);
	}

	@Test
	public void operatorsAndShortNames() throws Exception {
		assertRedirectedToLogin(new Browser().get("/member"));
		Browser user = new Browser();
		user.get("/login?userid=bob");
		assertEquals(200, user.get("/member").code);
		Browser admin = new Browser();
		admin.get("/login?userid=useridofadmin");
		// The /member rule lets an ordinary user in but refuses the admin id, so it is not a plain
		// logged-in check.
		assertRedirectedToLogin(admin.get("/member"));
	}

	@Test
	public void everyOperandOfAnExpressionCounts() throws Exception {
		// Each expression is expected to be true with no login. everyone() sits first, first
		// again, and last inside doubled parentheses.
		String[] roles = { "everyone() | isAdmin() & isLoggedIn() | isAdmin()",
				"everyone() | isAdmin() & isLoggedIn() & isAdmin()", "isAdmin() | ((everyone()))" };
		for (String role : roles) {
			// Parsed with a TestChecker instance and an empty short-name map. The resulting call
			// tree is invoked directly.
			CheckerMethod method = ExpressionParser.parseExpression(role, new TestChecker(), new HashMap<String, Object>());
			assertEquals(role, Boolean.TRUE, method.invoke());
		}
	}

	@Test
	public void headerAndParamValuesReachTheChecker() throws Exception {
		String home = "http://www.company.example/home";
		// /home needs both the tid parameter and a Referer equal to the home page. Each of the
		// next two requests lacks one of them.
		assertEquals(200, new Browser().get("/home?tid=7", "Referer", home).code);
		assertRedirectedToLogin(new Browser().get("/home", "Referer", home));
		assertRedirectedToLogin(new Browser().get("/home?tid=7", "Referer", "http://other.example/"));
	}

	@Test
	public void paramRuleMatchesOnlyWithThatParameter() throws Exception {
		assertEquals(200, new Browser().get("/report").code);
		assertEquals(200, new Browser().get("/report?format=pdf").code);
		// The rule applies only when format=csv is present, so no format and format=pdf both pass.
		assertRedirectedToLogin(new Browser().get("/report?format=csv"));
		Browser owner = new Browser();
		owner.get("/login?userid=itismyuserid");
		// The owner's userid together with an id parameter satisfies the csv rule.
		assertEquals(200, owner.get("/report?format=csv&id=3").code);
	}

	/**
	 * Writes the JSON to a temporary file and atomically renames it over rules.json, so a reader
	 * never sees a half-written file. The modification time is pushed at least 2 s past its
	 * previous value, so it always advances, even when two writes fall within the file system's
	 * timestamp resolution.
	 */
	private File rules(String role, String effectiveTime) throws Exception {
		File tmpFile = new File(tmp.getRoot(), "rules.tmp");
		String json = "{" + (effectiveTime == null ? "" : "\"EffectiveTime\": \"" + effectiveTime + "\", ")
				+ "\"Rules\": [{\"URI\": \"/x\", \"Role\": \"" + role + "\"}]}";
		Files.write(tmpFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
		File file = new File(tmp.getRoot(), "rules.json");
		long lastModified = file.lastModified();
		Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		file.setLastModified(Math.max(System.currentTimeMillis(), lastModified + 2000));
		return file;
	}

	/**
	 * Polls every 50 ms for up to 10 s. It returns the last code seen, so a timeout shows up as a
	 * failed assertEquals with the real code.
	 */
	private static int pollUntil(String url, int code) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		int got;
		while ((got = new Browser().send("GET", url, null, null).code) != code && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return got;
	}

	@Test
	public void changedRuleFileIsReloaded() throws Exception {
		File file = rules("everyone()", null);
		// ReloadInterval 100 makes the filter look for changes often enough for the 10 s polling
		// window.
		Server server = Browser.startWithFilter(AcfEntryFilter.class, "ConfigFile", file.getPath(), "ReloadInterval",
				"100", "NoRuleFound", "writeWarnLog('no rule')", "RuleCheckFail", "redirect('/login')");
		try {
			String x = Browser.url(server) + "/r/x";
			assertEquals(200, new Browser().send("GET", x, null, null).code);
			rules(ADMIN_CHECK, null);
			assertEquals(302, pollUntil(x, 302));
			rules("com.example.NoSuchChecker.check()", null);
			// Several reload intervals pass while the file names a checker class that does not
			// exist, before the file is replaced again.
			Thread.sleep(300);

			// Rounded to whole seconds because the format has no milliseconds. At 10.4 s this
			// gives (10 + 3) * 1000 = 13000 ms, 2.6 s ahead, always more than 2 s.
			long effective = (System.currentTimeMillis() / 1000 + 3) * 1000;
			rules("everyone()", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(effective)));
			assertEquals(200, pollUntil(x, 200));
			// The 200 must not arrive before the rule's EffectiveTime.
			assertTrue("took effect before its EffectiveTime", System.currentTimeMillis() >= effective);
		} finally {
			server.stop();
		}
	}

	@Test
	public void filterWithWrongConfigurationFailsToStart() throws Exception {
		// In order: a URI with no path, an unknown checker class, a query parameter without a
		// value, an unknown method, a short name mapped to a missing class, and an EffectiveTime
		// that is not a date.
		String[] badRules = { "{\"Rules\": [{\"URI\": \"?a=1\", \"Role\": \"everyone()\"}]}",
				"{\"Rules\": [{\"URI\": \"/x\", \"Role\": \"com.example.NoSuchChecker.check()\"}]}",
				"{\"Rules\": [{\"URI\": \"/x?a\", \"Role\": \"everyone()\"}]}",
				"{\"Rules\": [{\"URI\": \"/x\", \"Role\": \"" + ADMIN_CHECK.replace("isAdmin", "isRoot") + "\"}]}",
				"{\"ShortNameOfRuleChecker\": {\"AA\": \"com.example.Missing\"}, \"Rules\": []}",
				"{\"EffectiveTime\": \"tomorrow\", \"Rules\": []}" };
		for (String json : badRules) {
			File file = tmp.newFile();
			Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
			try {
				Browser.startWithFilter(AcfEntryFilter.class, "ConfigFile", file.getPath(), "NoRuleFound",
						"writeWarnLog('no rule')", "RuleCheckFail", "redirect('/login')");
				fail("started with " + json);
			} catch (Exception expected) {
			}
		}
	}
}
