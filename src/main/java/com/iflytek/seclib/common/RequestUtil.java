/*
 * Works out a request's path inside the application and tests it against configured URI patterns.
 * Query parameters play no part in either step.
 */
package com.iflytek.seclib.common;

import com.iflytek.seclib.common.entity.UriPattern;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class RequestUtil {
	
	static Logger logger = Logger.getLogger(RequestUtil.class);
	
	/**
	 * The path within the application as the container maps it: decoded, without path parameters,
	 * and with doubled slashes made single.
	 */
	public static String getPath(HttpServletRequest request) {
		String pathInfo = request.getPathInfo();
		// The path is the servlet path plus the path info, with runs of slashes collapsed:
		// "/a//b///c" becomes "/a/b/c".
		String path = request.getServletPath() + (pathInfo == null ? "" : pathInfo);
		return path.replaceAll("/{2,}", "/");
	}
	
	public static UriPattern getUriPattern  (HttpServletRequest request) {
		String path = getPath(request);
		// query parameters are not taken into account
		UriPattern up = new UriPattern(path,null);
		return up;
	}
	
	public static boolean isProtectPath(UriPattern reqPath,List<UriPattern> configPathList) {
		
		for (UriPattern configUP : configPathList) {
			// Parameters are passed as null, so only the path decides a match, and the first
			// matching pattern ends the loop.
			if(configUP.isMatch(reqPath.getPath(),null)){
				logger.debug("##isProtectPath==="+configUP.getPath()+"<--->"+reqPath.getPath());
				return true;
			}
		}
		return false;
	}
}
