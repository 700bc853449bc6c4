/*
 * Static string checks and helpers that treat null as empty rather than throwing.
 */
package com.iflytek.seclib.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Whitespace-only text such as "  " counts as blank here but not as empty for isEmpty.
	 */
	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * trim(null) is null.
	 */
	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	/**
	 * The index of every occurrence of ch, in ascending order; "a.b.c" with '.' gives [1, 3].
	 */
	public static List<Integer> findChar(String str, char ch) {
		List<Integer> indexes = new ArrayList<Integer>();
		// Each search restarts one past the previous hit. A character that never occurs gives an
		// empty list, and a null str throws NullPointerException.
		for (int idx = str.indexOf(ch); idx >= 0; idx = str.indexOf(ch, idx + 1)) {
			indexes.add(idx);
		}
		return indexes;
	}
}
