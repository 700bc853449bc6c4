/*
 * Rewrites chosen request cookies as new Set-Cookie response headers with a path, a domain,
 * optional Secure and HttpOnly flags, and an expiry. initParam fills the two flags, the
 * comma-separated name list and the whitelist string. excute returns early when no names are set
 * or the path is whitelisted. Otherwise it looks up each named cookie through getCookieValueByName
 * and adds one header per cookie found.
 */
package com.iflytek.seclib.httphead.entity;

import com.iflytek.seclib.common.RequestUtil;
import com.iflytek.seclib.common.StringUtil;
import com.iflytek.seclib.common.entity.UriPattern;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.FilterConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Re-emits selected request cookies, each as a Set-Cookie header, adding HttpOnly, Secure and a
 * one-hour Expires as configured.
 */
public final class CookieConfig extends BaseConfig implements Config {
	/**
	 * 是否开启httpOnly
	 */
	private volatile boolean httpOnlyenabled = false;

	/**
	 * session 名称
	 */
	private String sessionPatterns = null;

	/**
	 * 是否开启COOKIE SECURE
	 */
	private volatile boolean secureEnabled = false;

	/**
	 * 初始化参数名称
	 */
	private final String HTTP_ONLY_ENABLED = "HTTP_ONLY_ENABLED";
	private final String COOKIE_NAMES = "COOKIE_NAMES";
	private final String SECURE_COOKIE_ENABLED = "SECURE_COOKIE_ENABLED";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.iflytek.seclib.httphead.entity.Config#initParam(javax.servlet.FilterConfig
	 * )
	 */
	public void initParam(FilterConfig cfg) {
		String enabledStr = cfg.getInitParameter(HTTP_ONLY_ENABLED);
		logger.debug("##HTTP_ONLY_ENABLED===" + enabledStr);
		if ("true".equals(StringUtil.trim(enabledStr))) {
			httpOnlyenabled = true;
		} else {
			httpOnlyenabled = false;
		}
		String tempSessionPatterns = cfg.getInitParameter(COOKIE_NAMES);
		logger.debug("##COOKIE_NAMES===" + tempSessionPatterns);
		// A missing or empty COOKIE_NAMES keeps the earlier list, so a config that was never given
		// a list emits no headers.
		if (StringUtil.isNotEmpty(tempSessionPatterns)) {
			sessionPatterns = tempSessionPatterns;
		}
		String secureEnabledStr = cfg.getInitParameter(SECURE_COOKIE_ENABLED);
		logger.debug("##SECURE_COOKIE_ENABLED===" + secureEnabledStr);
		if ("true".equals(StringUtil.trim(secureEnabledStr))) {
			secureEnabled = true;
		} else {
			secureEnabled = false;
		}
		String exceptUrls = cfg.getInitParameter("HTTP_ONLY_EXCEPT_URLS");
		logger.debug("##HTTP_ONLY_EXCEPT_URLS===" + exceptUrls);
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
		if (sessionPatterns == null) {
			return;
		}
		UriPattern tempUp = RequestUtil.getUriPattern(request);
		if(RequestUtil.isProtectPath(tempUp, this.getWhitelists())){
			return;
		}
		/**
		 * 判断是否是https访问
		 */
		boolean secure = request.isSecure()
				| "https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"));
		// Both isSecure and the X-Forwarded-Proto check run, because | does not short-circuit.
		// HTTPS seen either directly or through a proxy counts. Names are not trimmed, so "A, B"
		// looks for a cookie named " B".
		String[] cookieNames = sessionPatterns.split(",");
		for (String name : cookieNames) {
			Cookie cookie = this.getCookieValueByName(request, name);
			if (cookie != null) {
				String value = cookie.getValue();
				StringBuilder builder = new StringBuilder();
				builder.append(name + "=" + value + "; ");
				// Missing path or domain values fall back to "/" and ".". For example,
				// JSESSIONID=abc with neither set, HttpOnly on and Secure off, gives
				// "JSESSIONID=abc; path=/; domain=.; HttpOnly; " followed by the Expires part.
				builder.append("path=" + (cookie.getPath() == null ? "/" : cookie.getPath()) + "; ");
				builder.append("domain=" + (cookie.getDomain() == null ? "." : cookie.getDomain()) + "; ");
				// Secure is added only when it is configured and the request itself arrived over
				// HTTPS.
				if (secureEnabled && secure) {
					builder.append("Secure; ");
				}
				if (httpOnlyenabled) {
					builder.append("HttpOnly; ");
				}
				// The expiry is one hour after this request, as an HTTP date in GMT.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.HOUR, 1);
				Date date = cal.getTime();
				// Locale.US keeps day and month names in English whatever the server's locale is.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				// Formatting in GMT makes the literal GMT suffix match the time that is printed.
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				builder.append("Expires=" + sdf.format(date));
				// Each cookie gets a header of its own.
				response.addHeader("Set-Cookie", builder.toString());
			}
		}
	}

	/****
	 * 根据cookie名称获取cookie对象
	 * 
	 * @param request
	 * @param name
	 * @return
	 */
	private Cookie getCookieValueByName(HttpServletRequest request, String name) {
		// getCookies returns null when the request carries no cookies. Otherwise the first cookie
		// whose name matches exactly wins when a name repeats.
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie;
				}
			}
			return null;
		}
		return null;
	}
}
