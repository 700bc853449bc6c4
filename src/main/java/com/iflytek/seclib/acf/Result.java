/*
 * The three outcomes of a rule check: no matching rule, passed, or failed.
 */
package com.iflytek.seclib.acf;

/**
 * 该枚举类用于表示RequestHandler的check方法的结果
 *
 */
public enum Result {
	NORULEFOUND,
	SUCCESS,
	FAIL
}
