/*
 * Cookie subtype whose two constructors both mark it Secure and HttpOnly. The five-argument form
 * also sets the domain, the max age in seconds and the path.
 */
package com.iflytek.seclib.httphead.cookie;

import javax.servlet.http.Cookie;

public class SecurityCookie extends Cookie {

	private static final long serialVersionUID = -6108068614398409581L;

	public SecurityCookie(String name, String value) {
		super(name, value);
		this.setSecure(true);
		this.setHttpOnly(true);
	}

	public SecurityCookie(String name, String value, String domain, int maxAge, String path) {
		super(name, value);
		this.setSecure(true);
		this.setHttpOnly(true);
		this.setDomain(domain);
		this.setMaxAge(maxAge);
		this.setPath(path);
	}

}
