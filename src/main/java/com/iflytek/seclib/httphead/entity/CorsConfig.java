/*
 * Holds a CORS flag, a content type and two init-parameter names, but its initParam and excute
 * bodies are empty. It therefore reads no parameters and writes no headers. Unlike the other
 * configs, it does not extend BaseConfig and has no whitelist.
 */
package com.iflytek.seclib.httphead.entity;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CorsConfig implements Config {

	/**
	 * 是否开启CORS
	 */
	private volatile boolean corsEnabled = false;

	/**
	 * contentType
	 */
	private volatile String contentType = null;

	private final String CORS_ENABLED = "CORS_ENABLED";

	private final String CORS_ORIGIN = "CORS_ORIGIN";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.iflytek.seclib.httphead.entity.Config#initParam(javax.servlet.FilterConfig
	 * )
	 */
	public void initParam(FilterConfig cfg) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.iflytek.seclib.httphead.entity.Config#excute(javax.servlet.http.
	 * HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void excute(HttpServletRequest request, HttpServletResponse response) {

	}
}
