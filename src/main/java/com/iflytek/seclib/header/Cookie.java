package com.iflytek.seclib.header;

/**
 * This class extends from Cookie, it defines Cookie with common secure options, such as, set HTTPOnly and Secure flag
 * */
public class Cookie extends javax.servlet.http.Cookie {

	/**
	 * Generated serial ID
	 * */
	private static final long serialVersionUID = 2278327319375117755L;

	/**
	 * Constructor
	 * */
	public Cookie(String name, String value) {
		// The flags are set after super() on every instance. With Secure the browser sends the
		// cookie only over HTTPS.
		super(name, value);
		// Set HTTPOnly flag
		this.setHttpOnly(true);
		// Set Secure flag
		this.setSecure(true);
	}
}
