/*
 * Keeps the current request and response for each thread, so code that takes no arguments can
 * still reach them. The filter sets both before every check.
 */
package com.iflytek.seclib.acf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AcfContext {
	HttpServletRequest req;
	HttpServletResponse resp;
	private static ThreadLocal<AcfContext> threadLocal = new ThreadLocal<AcfContext>();
	
	public static AcfContext getContext(){
		// Lazily makes one context per thread. Its fields stay on that thread until the next
		// setReq or setResp overwrites them.
		if(threadLocal.get() == null){
			threadLocal.set(new AcfContext());
		}
		return threadLocal.get();
	}
	
	public static void setReq(HttpServletRequest req){
		getContext().req = req;
	}
	
	public static void setResp(HttpServletResponse resp){
		getContext().resp = resp;
	}
	
	public static HttpServletRequest getReq(){
		return  getContext().req;
	}
	
	public static HttpServletResponse getResp(){
		return getContext().resp;
	}
	public static HttpSession getSession(){
		// getSession() creates a session when none exists. Calling this on a thread where setReq
		// has not run throws NullPointerException.
		return getContext().req.getSession();
	}
}
