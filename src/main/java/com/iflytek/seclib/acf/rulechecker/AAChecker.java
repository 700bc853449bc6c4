/*
 * Checker methods a rule can call. They read the current request from AcfContext. isAdmin and
 * isLoggedIn look at the session's "userid" attribute, and fromHome needs both an exact referer
 * value and a tracking id.
 */
package com.iflytek.seclib.acf.rulechecker;

import com.iflytek.seclib.acf.AcfContext;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AAChecker {
	private static Logger logger = Logger.getLogger(AAChecker.class);

	public boolean isAdmin() {
		logger.debug("run " + this.getClass().getName() + ".isAdmin");
		// getSession() with no argument creates a session when the request has none, so a first
		// request gets an empty session and fails both checks.
		HttpSession session = AcfContext.getReq().getSession();
		// 如果获取的用户是admin 则返回true
		if ("useridofadmin".equals(session.getAttribute("userid"))) {
			return true;
		}

		return false;
	}
	
	public boolean isLoggedIn() {
		logger.debug("run " + this.getClass().getName() + ".isLoggedIn");
		HttpSession session = AcfContext.getReq().getSession();
		// 如果用户已经登录 则返回true
		if ( session.getAttribute("userid") != null ) {
			return true;
		}

		return false;
	}
	
	public boolean fromHome(String refererHeader,String trackingId) {
		logger.debug("run " + this.getClass().getName() + ".fromHome");
		// 如果是从主站跳转过来，则返回true
		if ( "http://www.company.example/home".equals(refererHeader) && trackingId != null) {
			return true;
		}
		return false;
	}
}
