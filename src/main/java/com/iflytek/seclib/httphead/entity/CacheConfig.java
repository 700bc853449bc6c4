/*
 * Adds no-cache headers to responses and can force a content type, both driven by filter init
 * parameters. initParam reads CACHE_ENABLED, CONTENT_TYPE and CONTENT_TYPE_EXCEPT_URLS into
 * fields. excute then skips the cache headers for whitelisted paths but still applies the content
 * type on every call.
 */
package com.iflytek.seclib.httphead.entity;

import com.iflytek.seclib.common.RequestUtil;
import com.iflytek.seclib.common.StringUtil;
import com.iflytek.seclib.common.entity.UriPattern;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CacheConfig extends BaseConfig implements Config {
	
	/**
	 * 是否开启缓存控制
	 */
	private volatile boolean cacheEnabled = false;

	/**
	 * contentType
	 */
	private volatile String contentType = null;

	private final String CACHE_ENABLED = "CACHE_ENABLED";
	private final String CONTENT_TYPE = "CONTENT_TYPE";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.iflytek.seclib.httphead.entity.Config#initParam(javax.servlet.FilterConfig
	 * )
	 */
	public void initParam(FilterConfig cfg) {

		String enabledStr = cfg.getInitParameter(CACHE_ENABLED);
		logger.debug("##CACHE_ENABLED===" + enabledStr);
		// Only the exact trimmed text "true" enables cache control; any other value, or a missing
		// parameter, disables it.
		if ("true".equals(StringUtil.trim(enabledStr))) {
			cacheEnabled = true;
		} else {
			cacheEnabled = false;
		}
		String contentTypeStr = cfg.getInitParameter(CONTENT_TYPE);
		// A missing or empty parameter leaves any earlier contentType in place rather than
		// clearing it.
		if (StringUtil.isNotEmpty(contentTypeStr)) {
			contentType = contentTypeStr;
		}
		String exceptUrls = cfg.getInitParameter("CONTENT_TYPE_EXCEPT_URLS");
		logger.debug("##CONTENT_TYPE_EXCEPT_URLS===" + exceptUrls);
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
		if (cacheEnabled) {
			UriPattern tempUp = RequestUtil.getUriPattern(request);
			// Headers are written only when isProtectPath returns false for this request's pattern
			// and the whitelist. The Expires date of -1 milliseconds falls just before the epoch,
			// so the response is already expired.
			if(!RequestUtil.isProtectPath(tempUp, this.getWhitelists())){ 
			/****
			 * HTTP/1.1 协议：Cache-Control
			 * 与其它用于旧的HTTP协议版本（1.1之前）的缓存控制指令 Cache-Control
			 * 指令用来在HTTP请求和响应中设置缓存机制
			 */
			response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
			/****
			 * HTTP/1.0 协议:Pragma
			 */
			response.setHeader("Pragma", "no-cache");
			/****
			 * 代理服务器通常根据该响应头部的值来判断资源的 “新鲜度”
			 * Expires值可能是个绝对值，也可能是相对值
			 * 例如，expires=3600秒（s）表示从服务器上新鲜资源出发到当前时间为3600s，大于3600s即为不新鲜的，这时一般不会立即进行请求服务器以获取新资源，而是根据其他策略判断
			 */
			response.setDateHeader("Expires", -1);
			}	
		}
		// The content type is set outside both the cacheEnabled check and the whitelist check, so
		// once configured it applies to every request.
		if (StringUtil.isNotEmpty(contentType)) {
			response.setContentType(contentType);
		} 
	}
}
