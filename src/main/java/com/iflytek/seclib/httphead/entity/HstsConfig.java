/*
 * Writes Strict-Transport-Security on HTTPS responses from filter init parameters. initParam reads
 * the flag, the max age in seconds, the subdomain flag and HSTS_EXCEPT_URLS. excute skips
 * whitelisted paths and plain-HTTP requests, then builds the header from the getters.
 */
package com.iflytek.seclib.httphead.entity;

import com.iflytek.seclib.common.RequestUtil;
import com.iflytek.seclib.common.StringUtil;
import com.iflytek.seclib.common.entity.UriPattern;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HstsConfig extends BaseConfig implements Config {
	/**
	 * 是否开启Strict-Transport-Security
	 */
	private volatile boolean enabled = false;

	/**
	 * 是否授权Include Subdomains
	 */
	private volatile boolean includeSubdomains = false;

	/**
	 * Max age in seconds.
	 */
	private volatile long maxAge = 31536000l;

	private final String HSTS_ENABLED = "HSTS_ENABLED";

	private final String HSTS_MAX_AGE = "HSTS_MAX_AGE";

	private final String HSTS_INCLUDE_SUBDOMAIN_ENABLED = "HSTS_INCLUDE_SUBDOMAIN_ENABLED";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.iflytek.seclib.httphead.entity.Config#initParam(javax.servlet.FilterConfig
	 * )
	 */
	public void initParam(FilterConfig cfg) {

		String enabledStr = cfg.getInitParameter(HSTS_ENABLED);
		logger.debug("##HSTS_ENABLED===" + enabledStr);
		if ("true".equals(StringUtil.trim(enabledStr))) {
			enabled = true;
		} else {
			enabled = false;
		}
		String maxAgeStr = cfg.getInitParameter(HSTS_MAX_AGE);
		logger.debug("##HSTS_MAX_AGE===" + maxAgeStr);
		if (StringUtil.isNotEmpty(maxAgeStr)) {
			// Long.valueOf throws NumberFormatException for non-numeric text such as "1y", and the
			// exception propagates out of initParam.
			this.maxAge = Long.valueOf(maxAgeStr);
		}

		String includeSubDomainFlag = cfg.getInitParameter(HSTS_INCLUDE_SUBDOMAIN_ENABLED);
		logger.debug("##HSTS_INCLUDE_SUBDOMAIN_ENABLED===" + includeSubDomainFlag);
		// Unlike the other flags, this one is only ever set to true here, so a later initParam
		// without the parameter leaves it on.
		if ("true".equals(StringUtil.trim(includeSubDomainFlag))) {
			includeSubdomains = true;
		}
		String exceptUrls = cfg.getInitParameter("HSTS_EXCEPT_URLS");
		logger.debug("##HSTS_EXCEPT_URLS===" + exceptUrls);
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
		// Whitelisted paths get no header at all, whatever the enabled flag says.
		if (!RequestUtil.isProtectPath(tempUp, this.getWhitelists())) {
			/***
			 * Strict-Transport-Security: max-age=31536000
			 * 该响应头部告诉浏览器，在接下来的一年（31536000 秒）内，仅使用https与服务器进行通信
			 * 注意：Strict-Transport-Security:
			 * 仅可以在https连接下返回，返回Strict-Transport-Security
			 * 头部的https资源，若它使用的是自签名证书或无效证书，这时用户是可以忽略警告，访问网站的，此时头部不起作用
			 */
			boolean secure = request.isSecure()
					| "https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"));
			// HTTPS is detected from isSecure or from an X-Forwarded-Proto of https, compared
			// case-insensitively. Both checks run because | does not short-circuit.
			if (secure) {
				if (isEnabled()) {
					/***
					 * Strict-Transport-Security: max-age=31536000 Header 值：
					 * max-age=eg : max-age=604800 ; (秒为单位)
					 */
					String header = "max-age=" + getMaxAge();
					/***
					 * Strict-Transport-Security: max-age=31536000;
					 * includeSubdomains 如果此可选的参数被指定，那么说明此规则也适用于该网站的所有子域名
					 */
					if (includeSubdomains()) {
						// With the default age and subdomains on, the value becomes
						// "max-age=31536000; includeSubdomains".
						header = header + "; includeSubdomains";
					}
					logger.debug("##Strict-Transport-Security===" + header);
					// setHeader replaces any earlier Strict-Transport-Security value on the
					// response.
					response.setHeader("Strict-Transport-Security", header);
				}
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean includeSubdomains() {
		return includeSubdomains;
	}

	/**
	 * The value is in seconds and comes from HSTS_MAX_AGE, or from the default when that parameter
	 * is empty or missing.
	 */
	public long getMaxAge() {
		return maxAge;
	}
}
