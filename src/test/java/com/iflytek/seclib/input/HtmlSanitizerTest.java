/*
 * Checks the HTML sanitizer through SecLib.html and the static HtmlSanitizer methods, with the
 * default policy and with a caller's PolicyFactory; sanitize returns a SanitizedResult that says
 * whether anything was removed and which tags or attributes were dropped.
 */
package com.iflytek.seclib.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iflytek.seclib.SecLib;

import org.junit.Test;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

public class HtmlSanitizerTest {

	@Test
	public void sanitizeReportsWhatWasDropped() {
		SanitizedResult result = SecLib.html.sanitize(
				"<p onclick=\"steal()\">hi\u00a0there</p><script>alert(1)</script>");
		assertTrue(result.isSanitized());
		assertTrue(result.getChangedParts(), result.getChangedParts().contains("<script>"));
		assertTrue(result.getChangedParts(), result.getChangedParts().contains("<p onclick>"));
		// The onclick attribute and the whole script element, its content included, are both
		// missing from the clean output.
		assertEquals("<p>hi there</p>", result.getCleanHTML());
	}

	@Test
	public void cleanKeepsAllowedMarkup() {
		assertEquals("<b>bold</b><a href=\"http://x.example\" rel=\"nofollow\">x</a>",
				HtmlSanitizer.clean("<b>bold</b><a href=\"http://x.example\" onmouseover=\"x()\">x</a><script>x()</script>"));
		SanitizedResult untouched = HtmlSanitizer.sanitize("<b>bold</b>");
		assertFalse(untouched.isSanitized());
		// When nothing is removed, the changed-parts report is an empty string rather than null.
		assertEquals("", untouched.getChangedParts());
	}

	@Test
	public void callersPolicyIsApplied() {
		PolicyFactory onlyItalic = new HtmlPolicyBuilder().allowElements("i").toFactory();
		assertEquals("x<i>y</i>", HtmlSanitizer.clean("<b>x</b><i>y</i>", onlyItalic));
		SanitizedResult result = HtmlSanitizer.sanitize("<b>x</b><i>y</i>", onlyItalic);
		assertEquals("x<i>y</i>", result.getCleanHTML());
		// Each dropped tag is reported as the tag followed by a space, so the one dropped b
		// element gives exactly this string.
		assertEquals("<b> ", result.getChangedParts());
	}
}
