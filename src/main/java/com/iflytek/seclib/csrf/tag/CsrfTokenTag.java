/*
 * JSP tag that prints a hidden form input holding the session's CSRF token, creating the token
 * when the session has none.
 */
package com.iflytek.seclib.csrf.tag;

import com.iflytek.seclib.csrf.CsrfConstant;
import com.iflytek.seclib.csrf.CsrfHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class CsrfTokenTag extends TagSupport 
{
	private static final long serialVersionUID = 6264391850062781832L;

	public int doStartTag() throws JspException 
	{
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		try 
		{
			// A handler without init is enough, because token creation reads only the session.
			CsrfHandler csrfHandler = new CsrfHandler();
			String csrfTokn = csrfHandler.createValidCsrfToken(request);
			pageContext.getOut().println("<input type=\"hidden\" name=\"" + CsrfConstant.CSRFTOKEN + "\" value=\"" + csrfTokn + "\">");
			return TagSupport.SKIP_BODY;
		} 
		catch (Exception e) 
		{
			// Catch all exceptions and report them as a JspException
			throw new JspException("Generate CSRF Token failed", e);
		}
	}
}
