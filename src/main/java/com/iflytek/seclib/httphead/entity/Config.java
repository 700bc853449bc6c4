/*
 * Contract shared by the header configs: initParam reads filter init parameters into an instance,
 * and excute applies them to a response. All implementations share one log4j logger.
 */
package com.iflytek.seclib.httphead.entity;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public interface Config {
	
	final Logger logger = Logger.getLogger(Config.class);
	
	/**
	 * 初始化配置参数
	 * @param cfg
	 */
	public void initParam(FilterConfig cfg);

	/**
	 * 执行调用
	 * @param request
	 * @param response
	 */
	public void excute(HttpServletRequest request, HttpServletResponse response);

}
