/*
 * Adds an X-Frame-Options header whose value comes from init parameters and defaults to DENY.
 * initParam reads the flag, the value and X_FRAME_OPTIONS_EXCEPT_URLS. excute writes the header
 * only for enabled, non-whitelisted requests.
 */
package com.iflytek.seclib.httphead.entity;

import com.iflytek.seclib.common.RequestUtil;
import com.iflytek.seclib.common.StringUtil;
import com.iflytek.seclib.common.entity.UriPattern;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class XFrameOptionsConfig extends BaseConfig implements Config {

	/**
	 * 是否开启X_FRAME_OPTIONS
	 */
	private volatile boolean enabled = false;

	/**
	 * X_FRAME_OPTIONS值
	 */
	private volatile String value = "DENY";

	private final String X_FRAME_OPTIONS_ENABLED = "X_FRAME_OPTIONS_ENABLED";
	private final String X_FRAME_OPTIONS_VALUE = "X_FRAME_OPTIONS_VALUE";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.iflytek.seclib.httphead.entity.Config#initParam(javax.servlet.FilterConfig
	 * )
	 */
	public void initParam(FilterConfig cfg) {

		String enabledStr = cfg.getInitParameter(X_FRAME_OPTIONS_ENABLED);
		logger.debug("##X_FRAME_OPTIONS_ENABLED===" + enabledStr);
		if ("true".equals(StringUtil.trim(enabledStr))) {
			enabled = true;
		} else {
			enabled = false;
		}
		String val = cfg.getInitParameter(X_FRAME_OPTIONS_VALUE);

		logger.debug("##X_FRAME_OPTIONS_VALUE===" + val);
		// The value is passed through exactly as given, for example SAMEORIGIN. An empty or
		// missing parameter keeps DENY or the earlier value.
		if (StringUtil.isNotEmpty(val)) {
			this.value = val;
		}
		String exceptUrls = cfg.getInitParameter("X_FRAME_OPTIONS_EXCEPT_URLS");
		logger.debug("##X_FRAME_OPTIONS_EXCEPT_URLS===" + exceptUrls);
		// A present except list, even an empty one, replaces the stored whitelist string; only
		// null keeps the old one.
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
		// The whitelist is checked before the enabled flag, so this check runs even when the
		// header is off.
		if (!RequestUtil.isProtectPath(tempUp, this.getWhitelists())) {
			if (isEnabled()) {
				logger.debug("##X-Frame-Options===" + getValue());
				// setHeader replaces any X-Frame-Options value already on the response.
				response.setHeader("X-Frame-Options", getValue());
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getValue() {
		return value;
	}
}
