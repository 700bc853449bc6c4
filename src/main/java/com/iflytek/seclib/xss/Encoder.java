/*
 * Escapes text for one output context, walking it one code point at a time. ASCII letters, digits
 * and the caller's exception characters are copied as they are, and every other code point goes to
 * the subclass's encodeChar. Subclasses choose only the escape form.
 */
package com.iflytek.seclib.xss;

import java.nio.charset.StandardCharsets;

/**
 * Output encoders used by XSSHelper
 * <p>
 * ASCII letters, digits and the characters in <i>exceptChar</i> are written
 * as they are; every other character is written in the escaped form of the
 * target context
 * </p>
 */
public abstract class Encoder {

	public String encode(String data) {
		return encode(data, null);
	}

	public String encode(String data, String exceptChar) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length());
		// Stepping by charCount keeps a surrogate pair together, so U+1F600 reaches encodeChar as
		// one code point.
		for (int i = 0; i < data.length();) {
			int c = data.codePointAt(i);
			i += Character.charCount(c);
			boolean alphanumeric = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
			// indexOf(int) matches whole code points, and a null exceptChar means no exceptions.
			if (alphanumeric || (exceptChar != null && exceptChar.indexOf(c) >= 0)) {
				sb.appendCodePoint(c);
			} else {
				encodeChar(sb, c);
			}
		}
		return sb.toString();
	}

	/**
	 * Append the escaped form of one code point
	 */
	protected abstract void encodeChar(StringBuilder sb, int c);

	/**
	 * HTML encoder: &amp;#xHH;
	 */
	public static class HTMLEncoder extends Encoder {
		protected void encodeChar(StringBuilder sb, int c) {
			// '<' (0x3C) gives &#x3C;. A supplementary code point keeps all of its hex digits, for
			// example &#x1F600;.
			sb.append("&#x").append(Integer.toHexString(c).toUpperCase()).append(';');
		}
	}

	/**
	 * JavaScript encoder: \xHH, or \\uHHHH above 0xFF
	 */
	public static class JSEncoder extends Encoder {
		protected void encodeChar(StringBuilder sb, int c) {
			if (c <= 0xFF) {
				sb.append(String.format("\\x%02X", c));
			} else {
				for (char ch : Character.toChars(c)) {
					sb.append(String.format("\\u%04X", (int) ch));
				}
			}
		}
	}

	/**
	 * URL parameter encoder: %HH for each UTF-8 byte
	 */
	public static class UrlParamEncoder extends Encoder {
		protected void encodeChar(StringBuilder sb, int c) {
			// 'é' (U+00E9) is two UTF-8 bytes and gives %C3%A9. The mask keeps those negative
			// bytes from printing as large values.
			for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
				sb.append(String.format("%%%02X", b & 0xFF));
			}
		}
	}

	/**
	 * CSS encoder: \HH followed by a space
	 */
	public static class CSSEncoder extends Encoder {
		protected void encodeChar(StringBuilder sb, int c) {
			// The space ends the escape, so a following letter or digit such as 'a' is not read as
			// another hex digit. '<' gives "\3C ".
			sb.append('\\').append(Integer.toHexString(c).toUpperCase()).append(' ');
		}
	}
}
