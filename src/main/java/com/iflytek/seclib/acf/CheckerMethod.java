/*
 * Evaluates one call of a parsed access-control expression. Parameters that are themselves
 * CheckerMethod objects are invoked first, depth first, so the innermost call runs before the
 * method that takes its result. Quoted string parameters lose their quotes, and any other value is
 * passed through as it is.
 */
package com.iflytek.seclib.acf;

import java.lang.reflect.Method;

/**
 * 表达式中的一次方法调用：目标对象、方法及其参数
 * 参数为CheckerMethod时先执行它，用其结果作为参数值
 *
 */
public class CheckerMethod {
	private Object target;
	private Method method;
	private Object[] params;

	public CheckerMethod(Object target, Method method, Object[] params) {
		this.target = target;
		this.method = method;
		this.params = params;
	}

	/**
	 * Exceptions from a nested call or from Method.invoke propagate unchanged, so one failing
	 * checker stops the whole expression.
	 */
	public Object invoke() throws Exception {
		Object[] values = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			Object param = params[i];
			if (param instanceof CheckerMethod) {
				values[i] = ((CheckerMethod) param).invoke();
			} else if (param instanceof String && isQuoted((String) param)) {
				// 'text' in a rule reaches the method as text
				String text = (String) param;
				values[i] = text.substring(1, text.length() - 1);
			} else {
				values[i] = param;
			}
		}
		return method.invoke(target, values);
	}

	/**
	 * A lone quote character has length 1 and is not treated as quoted, so it is never sliced to a
	 * negative range.
	 */
	private static boolean isQuoted(String text) {
		return text.length() >= 2 && text.charAt(0) == AcfConstant.EXP_SIGNLE_QUOTE
				&& text.charAt(text.length() - 1) == AcfConstant.EXP_SIGNLE_QUOTE;
	}
}
