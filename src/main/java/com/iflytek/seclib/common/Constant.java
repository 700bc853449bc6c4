/*
 * Holds the shared constants: the path and query delimiters, the wildcard character, the digest
 * algorithm name that CryptoUtil.sha2 uses, and two marker strings for parameter values.
 */
package com.iflytek.seclib.common;

public class Constant {

	// Delimiters
	public static final char PATH_FILENAME_DELIMITER = '/';
	public static final char URI_QUERY_DELIMITER = '?';
	public static final String PARAMS_DELIMITER = "&";
	public static final String PARAM_VALUE_DELIMITER = "=";

	// Wildcard
	public static final char WILDCARD = '*';

	// Crypt algorithm
	public static final String ALG_SHA2 = "SHA-256";
	
	// Parameter value
	public static final String PARAM_VALUE_PRESENT = "IFLYTEK_PARAM_PRESENT";
	public static final String PARAM_VALUE_ABSENT = "IFLYTEK_PARAM_ABSENT";
}
