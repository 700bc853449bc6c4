/*
 * Sets X-XSS-Protection on every non-whitelisted response, based on the XSS_PROTECTION_ENABLED and
 * XSS_PROTECTION_EXCEPT_URLS init parameters. initParam reads them and excute applies them.
 */
package com.iflytek.seclib.httphead.entity;

import com.iflytek.seclib.common.RequestUtil;
import com.iflytek.seclib.common.StringUtil;
import com.iflytek.seclib.common.entity.UriPattern;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class XssProtectionConfig extends BaseConfig implements Config {
	/**
	 * 是否开启XSS_PROTECTION_ENABLED
	 */
	private volatile boolean enabled = false;

	private final String XSS_PROTECTION_ENABLED = "XSS_PROTECTION_ENABLED";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.iflytek.seclib.httphead.entity.Config#initParam(javax.servlet.FilterConfig
	 * )
	 */
	public void initParam(FilterConfig cfg) {

		String enabledStr = cfg.getInitParameter(XSS_PROTECTION_ENABLED);
		logger.debug("##XSS_PROTECTION_ENABLED===" + enabledStr);
		// Only the exact trimmed text "true" enables protection; anything else, including a
		// missing parameter, disables it.
		if ("true".equals(StringUtil.trim(enabledStr))) {
			enabled = true;
		} else {
			enabled = false;
		}
		String exceptUrls = cfg.getInitParameter("XSS_PROTECTION_EXCEPT_URLS");
		logger.debug("##XSS_PROTECTION_EXCEPT_URLS===" + exceptUrls);
		// A missing except list keeps any earlier whitelist string.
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
		if (!RequestUtil.isProtectPath(tempUp, this.getWhitelists())) {
			// The header is written even when protection is disabled: enabled gives "1", disabled
			// gives "0", and only whitelisted paths receive no header.
			response.setHeader("X-XSS-Protection", isEnabled() ? "1" : "0");
		}
	}

	public boolean isEnabled() {
		return enabled;
	}
}
