/*
 * Writes a Content-Security-Policy and an optional report-only policy from filter init parameters.
 * initParam reads CSP_ENABLED, CSP_VALUES, CSP_REPORT_ONLY and CSP_EXCEPT_URLS. excute writes the
 * policy under each name in HEADER_LIST unless the path is whitelisted, then writes the
 * report-only header whenever CSP is enabled and a report-only value is set.
 */
package com.iflytek.seclib.httphead.entity;

import com.iflytek.seclib.common.RequestUtil;
import com.iflytek.seclib.common.StringUtil;
import com.iflytek.seclib.common.entity.UriPattern;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CspConfig extends BaseConfig implements Config {
	/**
	 * 是否开启Content-Security-Policy
	 */
	private volatile boolean enabled = false;

	/**
	 * Content-Security-Policy的值
	 */
	private volatile String csp;

	/**
	 * 只报告模式的值
	 */
	private volatile String cspReportOnly;

	/**
	 * The ordered list of headers that should be applied to the response.
	 */
	private static final String[] HEADER_LIST = { "Content-Security-Policy", "X-Content-Security-Policy",
			"X-Webkit-CSP" };

	public boolean isEnabled() {
		return enabled;
	}

	private final String CSP_ENABLED = "CSP_ENABLED";
	private final String CSP_VALUES = "CSP_VALUES";
	private final String CSP_REPORT_ONLY = "CSP_REPORT_ONLY";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.iflytek.seclib.httphead.entity.Config#initParam(javax.servlet.FilterConfig
	 * )
	 */
	public void initParam(FilterConfig cfg) {
		// Only the trimmed text "true" enables CSP; anything else disables it.
		String enabledStr = cfg.getInitParameter(CSP_ENABLED);

		logger.debug("##CSP_ENABLED===" + enabledStr);
		if ("true".equals(StringUtil.trim(enabledStr))) {
			enabled = true;
		} else {
			enabled = false;
		}

		String val = cfg.getInitParameter(CSP_VALUES);

		logger.debug("##CSP_VALUES===" + val);
		// Empty or missing values leave the earlier policy strings untouched, so csp stays null
		// until one is given.
		if (StringUtil.isNotEmpty(val)) {
			this.csp = val;
		}
		String tempCspReportOnly = cfg.getInitParameter(CSP_REPORT_ONLY);
		logger.debug("##CSP_REPORT_ONLY===" + tempCspReportOnly);
		if (StringUtil.isNotEmpty(tempCspReportOnly)) {
			this.cspReportOnly = tempCspReportOnly;
		}
		String exceptUrls = cfg.getInitParameter("CSP_EXCEPT_URLS");
		logger.debug("##CSP_EXCEPT_URLS===" + exceptUrls);
		if (exceptUrls != null) {
			this.exceptUrlsStr = exceptUrls;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.iflytek.seclib.httphead.entity.Config#excute(javax.servlet.http.
	 * HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void excute(HttpServletRequest request, HttpServletResponse response) {
		// Both the flag and a non-empty policy are needed, so enabling CSP without CSP_VALUES
		// writes no enforcing header.
		if (isEnabled() && StringUtil.isNotEmpty(csp)) {
			UriPattern tempUp = RequestUtil.getUriPattern(request);
			if(!RequestUtil.isProtectPath(tempUp, this.getWhitelists())){ 
				/***
				 * Internet Explorer and Google Chrome respect the
				 * Content-Security-Policy header, but Firefox 4.0 uses
				 * X-Content-Security-Policy (note the X- prefix). To enable
				 * support for these older browsers, include the
				 * X-Content-Security-Policy header.
				 */
				for (String header : HEADER_LIST) {
					// setHeader replaces any earlier value, and the same policy text goes under
					// all three names. For example, "default-src 'self'" appears three times.
					response.setHeader(header, csp);
				}
			}	
		}

		// The report-only header ignores the whitelist, so whitelisted paths still receive it when
		// CSP is enabled and a value is set.
		if (isEnabled() && StringUtil.isNotEmpty(cspReportOnly)) {
			response.setHeader("Content-Security-Policy-Report-Only",cspReportOnly);
		}
	}
}
