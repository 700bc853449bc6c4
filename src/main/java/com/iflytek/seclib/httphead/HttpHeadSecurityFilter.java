package com.iflytek.seclib.httphead;

import com.iflytek.seclib.httphead.entity.CacheConfig;
import com.iflytek.seclib.httphead.entity.CookieConfig;
import com.iflytek.seclib.httphead.entity.CspConfig;
import com.iflytek.seclib.httphead.entity.HstsConfig;
import com.iflytek.seclib.httphead.entity.XContentTypeConfig;
import com.iflytek.seclib.httphead.entity.XFrameOptionsConfig;
import com.iflytek.seclib.httphead.entity.XssProtectionConfig;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This class defines HTTP filter to add HTTP headers for security
 * */
public class HttpHeadSecurityFilter implements Filter {
	
	// Log object
	private static Logger logger = Logger.getLogger(HttpHeadSecurityFilter.class);

	// HSTS configuration entity
	private HstsConfig hstsCfg;
	// Cookie configuration entity
	private CookieConfig cookiecfg;
	// "X-Content Type" configuration entity
	private XContentTypeConfig xctCfg;
	// "X-Frame-Options" configuration entity
	private XFrameOptionsConfig xfoCfg;
	// "X-XSS-Protection" configuration entity
	private XssProtectionConfig xpCfg;
	// CSP configuration entity
	private CspConfig cspCfg;
	// Cache configuration entity
	private CacheConfig chcCfg;

	/**
	 * Initialize configuration parameters
	 * */
	@Override
	public void init(FilterConfig cfg) throws ServletException {
		// Each config object reads its own init parameters from the same FilterConfig.
		logger.debug("##init filterConfig start");
		// Initialize Strict Transport Security configuration
		hstsCfg = new HstsConfig();
		hstsCfg.initParam(cfg);
		// Initialize Cookie configuration
		cookiecfg = new CookieConfig();
		cookiecfg.initParam(cfg);
		// Initialize XContentType configuration
		xctCfg = new XContentTypeConfig();
		xctCfg.initParam(cfg);
		// Initialize X-FrameOptions configuration
		xfoCfg = new XFrameOptionsConfig();
		xfoCfg.initParam(cfg);
		// Initialize X-XssProtection configuration
		xpCfg = new XssProtectionConfig();
		xpCfg.initParam(cfg);
		// Initialize CSP configuration
		cspCfg = new CspConfig();
		cspCfg.initParam(cfg);
		// Initialize Cache configuration
		chcCfg = new CacheConfig();
		chcCfg.initParam(cfg);
		logger.debug("##init filterConfig end");
	}

	/**
	 * Filters HTTP request and assign HTTP content
	 * */
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
			throws IOException, ServletException {
		logger.debug("##do SecurityFilter start");
		// Process HSTS with HTTP request header
		if(hstsCfg != null) {
			// These casts mean a non-HTTP request fails with ClassCastException. All header steps
			// run before chain.doFilter, while the response can still take headers.
			hstsCfg.excute((HttpServletRequest) req, (HttpServletResponse) resp);
		}
		// Process XContentType with HTTP request header
		if(xctCfg != null) {
			xctCfg.excute((HttpServletRequest) req, (HttpServletResponse) resp);
		}
		// Process XframeOptions with HTTP request header
		if(xfoCfg != null) {
			xfoCfg.excute((HttpServletRequest) req, (HttpServletResponse) resp);
		}
		// Process X-Xss-Protection with HTTP request header
		if(xpCfg != null) {
			xpCfg.excute((HttpServletRequest) req, (HttpServletResponse) resp);
		}
		// Process Content-Security-Policy with HTTP request header
		if(cspCfg != null) {
			cspCfg.excute((HttpServletRequest) req, (HttpServletResponse) resp);
		}
		// Process Cookie with HTTP request header
		if(cookiecfg != null) {
			// Cookie handling also runs before the rest of the chain.
			cookiecfg.excute((HttpServletRequest) req, (HttpServletResponse) resp);
		}
		// Process Cache-Control before the rest of the chain can commit the response
		chcCfg.excute((HttpServletRequest) req, (HttpServletResponse) resp);
		// Execute rest of filters
		chain.doFilter(req, resp);
		// Process Cache-Control again, so the content type is set over one the chain set
		chcCfg.excute((HttpServletRequest) req, (HttpServletResponse) resp);
		logger.debug("##do SecurityFilter end");
	}

	/**
	 * Release configuration objects
	 * */
	@Override
	public void destroy() {
		// Once the fields are null, doFilter skips every guarded step.
		hstsCfg = null;
		cookiecfg = null;
		xctCfg = null;
		xfoCfg = null;
		xpCfg = null;
		cspCfg = null;
		chcCfg = null;
	}
}
