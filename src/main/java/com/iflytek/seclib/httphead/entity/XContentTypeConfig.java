/*
 * Adds X-Content-Type-Options: nosniff when the X_CONTENT_TYPE_ENABLED init parameter enables it,
 * except on paths listed in X_CONTENT_TYPE_EXCEPT_URLS. initParam fills the flag and the whitelist
 * string, and excute applies them per request.
 */
package com.iflytek.seclib.httphead.entity;

import com.iflytek.seclib.common.RequestUtil;
import com.iflytek.seclib.common.StringUtil;
import com.iflytek.seclib.common.entity.UriPattern;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class XContentTypeConfig extends BaseConfig implements Config {

	/**
	 * 是否开启X_CONTENT_TYPE_ENABLED
	 */
	private volatile boolean enabled = false;

	private final String X_CONTENT_TYPE_ENABLED = "X_CONTENT_TYPE_ENABLED";

	public boolean isEnabled() {
		return enabled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.iflytek.seclib.httphead.entity.Config#initParam(javax.servlet.FilterConfig
	 * )
	 */
	public void initParam(FilterConfig cfg) {
		String enabledStr = cfg.getInitParameter(X_CONTENT_TYPE_ENABLED);

		logger.debug("##X_CONTENT_TYPE_ENABLED===" + enabledStr);
		// Only the exact trimmed text "true" enables the header; a missing parameter leaves it
		// off.
		if ("true".equals(StringUtil.trim(enabledStr))) {
			enabled = true;
		} else {
			enabled = false;
		}
		String exceptUrls = cfg.getInitParameter("X_CONTENT_TYPE_EXCEPT_URLS");
		logger.debug("##X_CONTENT_TYPE_EXCEPT_URLS===" + exceptUrls);
		// A missing except list keeps any earlier whitelist string, while a present one replaces
		// it whole.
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
		UriPattern tempUp = RequestUtil.getUriPattern(request);
		// Whitelisted paths return before the flag is checked or logged.
		if(RequestUtil.isProtectPath(tempUp, this.getWhitelists())){
			return;
		}
		logger.debug("##nosniff===" + isEnabled());
		if (isEnabled()) {
			// setHeader overwrites any value set earlier on this response.
			response.setHeader("X-Content-Type-Options", "nosniff");
		}
	}
}
