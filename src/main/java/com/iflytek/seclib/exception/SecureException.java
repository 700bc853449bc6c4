/*
 * Unchecked exception that hands a message, and optionally a cause, straight to RuntimeException.
 */
package com.iflytek.seclib.exception;

public class SecureException extends RuntimeException 
{
	private static final long serialVersionUID = -5903217886195318508L;

	public SecureException(String msg) 
	{
		super(msg);
	}
	
	public SecureException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
	
}
