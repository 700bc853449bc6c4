/*
 * Unchecked SecureException subtype that only passes a message, and optionally a cause, upward.
 */
package com.iflytek.seclib.exception;

public class ExecutorException extends SecureException
{
	private static final long serialVersionUID = -9097910977726532358L;

	public ExecutorException(String userMessage)
	{
		super(userMessage);
	}
	
	public ExecutorException(String userMessage, Throwable cause) 
	{
		super(userMessage, cause);
	}
}
