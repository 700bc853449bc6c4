package com.iflytek.seclib.xss;

/**
 * Encoding type
 * <p>
 * These types are used by XSSHelper to identify the target format to be encoded
 * </p>
 *
 */
public enum EncType {
	/**
	 * HTML encoding
	 */
	HTML,

	/**
	 * JavaScript encoding
	 */
	JS,

	/**
	 * URL valid scheme check
	 */
	URL,

	/**
	 * URL encoding
	 */
	URLPARAM,

	/**
	 * CSS encoding
	 */
	CSS
}
