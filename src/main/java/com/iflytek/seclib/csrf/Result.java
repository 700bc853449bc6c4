/*
 * Outcome of a CSRF check: passed, rejected, or not checked (GET).
 */
package com.iflytek.seclib.csrf;

public enum Result
{
	SUCCESS,
	FAIL,
	NOTHING;
}
