/*
 * Exposes four helper classes under one name: each nested class extends one helper and adds
 * nothing, so callers write SecLib.xss and the like.
 */
package com.iflytek.seclib;

import com.iflytek.seclib.file.FileHelper;
import com.iflytek.seclib.input.HtmlSanitizer;
import com.iflytek.seclib.sqli.SQLHelper;
import com.iflytek.seclib.xss.XSSHelper;

public class SecLib {
	public static class sqli extends SQLHelper {};
	public static class xss extends XSSHelper {};
	public static class html extends HtmlSanitizer {};
	public static class file extends FileHelper {};
}
