/*
 * Holds the string and character constants shared by the access-control filter code: filter
 * init-parameter names and the default file, JSON tag names read by ConfigLoader, the
 * EffectiveTime date pattern, and the tokens used in rule expressions.
 */
package com.iflytek.seclib.acf;

public class AcfConstant {
	/**
	 * AcfEntryFilter.init falls back to this when the ConfigFile init parameter is absent.
	 * ConfigLoader tries the name as a file path first and then as a class-path resource.
	 */
	public static final String FILTERCONF_DEFAULTCONFIGFILE = "config/access_control.json";
	
	public static final String FILTERCONF_CONFIGFILES = "ConfigFile";
	public static final String FILTERCONF_CONFIGFILESEP = ",";
	/**
	 * The reload loop passes this value straight to sleep, so it is in milliseconds. When it is
	 * unset, the filter passes -1.
	 */
	public static final String FILTERCONF_RELOADINTERVAL = "ReloadInterval";
	public static final String FILTERCONF_RULECHECKFAIL = "RuleCheckFail";
	/**
	 * The filter requires both action parameters and throws from init if either one is missing.
	 */
	public static final String FILTERCONF_NORULEFOUND = "NoRuleFound";
	
	public static final String TAG_RULES = "Rules";
	public static final String TAG_URI = "URI";
	public static final String TAG_ROLE = "Role";
	
	//RuleChecker classes
	public static final String TAG_DEFAULTRULECHECKER = "DefaultRuleChecker";
	public static final String TAG_SHORTNAMEOFRULECHECKER = "ShortNameOfRuleChecker";
	
	public static final String TAG_EFFECTIVETIME = "EffectiveTime";
	/**
	 * EffectiveTime is parsed with SimpleDateFormat in the JVM's default time zone. A value that
	 * fails to parse makes the whole file invalid.
	 */
	public static final String FORMAT_EFFECTIVETIME = "yyyy-MM-dd HH:mm:ss";
	
	public static final String KW_COOKIE = "$cookie_";
	public static final String KW_PARAM = "$param_";
	public static final String KW_HEADER = "$header_";
	
	public static final String PROVIDED_AND = "andMethod";
	public static final String PROVIDED_OR = "orMethod";
	public static final String PROVIDED_NOT = "notMethod";
	public static final String PROVIDED_PARAM = "getParam";
	public static final String PROVIDED_COOKIE = "getCookie";
	public static final String PROVIDED_HEADER = "getHeader";
	public static final String PROVIDED_EVERYONE = "everyone";
	public static final String PROVIDED_REDIRECT = "redirect";
	public static final String PROVIDED_WRITEWARNLOG = "writeWarnLog";
	
	public static final char EXP_AND = '&';
	public static final char EXP_OR = '|';
	public static final char EXP_NOT = '!';
	public static final char EXP_LEFT_PAR = '(';
	public static final char EXP_RIGHT_PAR = ')';
	public static final char EXP_DOLLAR = '$';
	public static final char EXP_COMMA = ',';
	public static final char EXP_SIGNLE_QUOTE = '\'';
	public static final char EXP_BLANK = ' ';
}
