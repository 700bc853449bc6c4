/*
 * JSP tag that writes a script putting the session's CSRF token into every POST form on the page.
 * doStartTag gets or creates the token, substitutes it into a fixed template, prints the result
 * and skips the tag body.
 */
package com.iflytek.seclib.csrf.tag;

import com.iflytek.seclib.csrf.CsrfConstant;
import com.iflytek.seclib.csrf.CsrfHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class CsrfTokenGenTag extends TagSupport
{
	private static final long serialVersionUID = 6264391850062781832L;
	private static final String PLACEHOLDER = "_CSRFTOKEN_PLACEHOLDER_"; 

	/**
	 * On DOM ready, jQuery appends a hidden token field to each form with method='post', or
	 * overwrites the value of a token field the form already has.
	 */
	private static final String scriptTemplate = 
			"<script>"
			+ "$(function() {"
			+ "\tvar csrfTokenStr = \"<input type='hidden' name='" + CsrfConstant.CSRFTOKEN + "' value='" + PLACEHOLDER + "' />\";"
			+ "\t$(\"form[method='post']\").each(function(index){"
			+ "\t\tvar tokenField = $(this).find(\"input[name='" + CsrfConstant.CSRFTOKEN + "']\");"
			+ "\t\tif (tokenField.length == 0) {"
			+ "\t\t\t$(this).append(csrfTokenStr);"
			+ "\t\t} else {"
			+ "\t\t\t$(tokenField).val('" + PLACEHOLDER + "');"
			+ "\t\t} "
			+ "\t});"
			+ "});"
			+ "</script>";

	public int doStartTag() throws JspException 
	{
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		
		try 
		{
			CsrfHandler csrfHandler = new CsrfHandler();
			String csrfToken = csrfHandler.createValidCsrfToken(request);
			pageContext.getOut().println(getScripts(csrfToken));
			return TagSupport.SKIP_BODY;
		} 
		catch (Exception e) 
		{
			// Catch all exceptions and report them as a JspException
			throw new JspException("Generate CSRF Token generator scripts failed", e);
		}
	}
	
	private String getScripts(final String csrfToken)
	{
		// replaceAll reads PLACEHOLDER as a regex with no special characters, so it replaces both
		// literal occurrences in the template.
		return scriptTemplate.replaceAll(PLACEHOLDER, csrfToken);
	}
}
