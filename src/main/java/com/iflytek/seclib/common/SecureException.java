/*
 * Unchecked exception with one constructor for a message and one for a message plus cause. As a
 * RuntimeException it needs no throws clause and passes up to a caller that catches it by type.
 */
package com.iflytek.seclib.common;

/**
 * The class is used to cover the exception which is just used for security reason. It tells the invoking
 * function that the error should be handle by the routine other than just tell user what's wrong.
 * <p>
 */
public class SecureException extends RuntimeException {
	private final static long serialVersionUID = -5903217886195318508L;

	public SecureException(String msg) {
		super(msg);
	}

	public SecureException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
