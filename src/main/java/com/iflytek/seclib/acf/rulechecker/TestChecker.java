/*
 * Checker methods with fixed answers: every method returns false except isOwnerOfFile, which
 * passes only when the session's "userid" equals a constant id. The fileId argument is never read.
 */
package com.iflytek.seclib.acf.rulechecker;

import com.iflytek.seclib.acf.AcfContext;

import javax.servlet.http.HttpSession;

/**
 * Checker methods for Account or Role.
 * <p>
 */
public class TestChecker {

	public boolean isAdmin() {
		return false;
	}
	
	public boolean isOwnerOfFile(String fileId) {
		String userID = "itismyuserid";
		HttpSession session = AcfContext.getReq().getSession();
		if (userID.equals(session.getAttribute("userid"))) {
			return true;
		}
		
		return false;
	}
	
	public boolean isPublicSharedFile(String fileId) {
		
		return false;
	}
	
	public boolean isLoggedIn() {
		return false;
	}
}
