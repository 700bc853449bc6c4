/*
 * Unchecked exception for a bad configuration file, rule or expression, so callers need not
 * declare it. The second constructor keeps the underlying cause.
 */
package com.iflytek.seclib.common;

/**
 * Thrown when a configuration file, rule or expression is invalid.
 */
public class InvalidConfigException extends RuntimeException {
	private static final long serialVersionUID = 4517932385072916143L;

	public InvalidConfigException(String msg) {
		super(msg);
	}

	public InvalidConfigException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
