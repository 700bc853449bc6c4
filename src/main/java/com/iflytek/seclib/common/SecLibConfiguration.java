/*
 * Loads config/seclib.properties from the classpath once, when the class loads. It exposes an
 * on/off switch for each protection and a raw property lookup. Each switch reads its key on every
 * call and counts as on unless a non-empty value other than "on", ignoring case, is set.
 */
package com.iflytek.seclib.common;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SecLibConfiguration {

	private static final Logger logger = Logger.getLogger(SecLibConfiguration.class);
	private static final String CONFIG_FILE = "config/seclib.properties";

	
	private static volatile Properties properties = new Properties();
	static {
		try {
			// If the resource is missing, getResource returns null and openStream throws
			// NullPointerException; the catch below logs it and properties stays empty, so every
			// switch reads as on.
			URL resource = SecLibConfiguration.class.getClassLoader().getResource(CONFIG_FILE);
			try (InputStream in = resource.openStream()) {
				properties.load(in);
			}
		}catch (Exception e){
			logger.error("###seclib.properties load fail !!!",e);
		}
	}
	

	private boolean wafOpen;
	private boolean xssOpen;
	private boolean sqliOpen;
	private boolean urlOpen;
	private boolean headOpen;
	private boolean fileOpen;
	private boolean csrfOpen;
	private boolean acfOpen;

	public static boolean isWafOpen(){
		// Properties.load stores only strings, so this cast holds for values loaded from the file.
		String tmp = (String)properties.get("seclib.waf.open");
		// A value that StringUtil.isEmpty accepts falls back to on. Any other value such as "off"
		// or "yes" turns the switch off, and "ON" keeps it on.
		if (StringUtil.isEmpty(tmp)){
			tmp = "on";
		}
		return (tmp.equalsIgnoreCase("on"))?true:false;
	}
	
	public static boolean isXssOpen(){
		String tmp = (String)properties.get("seclib.xss.open");
		if (StringUtil.isEmpty(tmp)){
			tmp = "on";
		}
		return (tmp.equalsIgnoreCase("on"))?true:false;
	}
	
	public static boolean isSqliOpen(){
		String tmp = (String)properties.get("seclib.sqli.open");
		if (StringUtil.isEmpty(tmp)){
			tmp = "on";
		}
		return (tmp.equalsIgnoreCase("on"))?true:false;
	}
	
	public static boolean isUrlOpen(){
		String tmp = (String)properties.get("seclib.url.open");
		if (StringUtil.isEmpty(tmp)){
			tmp = "on";
		}
		return (tmp.equalsIgnoreCase("on"))?true:false;
	}
	
	public static boolean isHeadOpen(){
		String tmp = (String)properties.get("seclib.header.open");
		if (StringUtil.isEmpty(tmp)){
			tmp = "on";
		}
		return (tmp.equalsIgnoreCase("on"))?true:false;
	}
	
	public static boolean isFileOpen(){
		String tmp = (String)properties.get("seclib.file.open");
		if (StringUtil.isEmpty(tmp)){
			tmp = "on";
		}
		return (tmp.equalsIgnoreCase("on"))?true:false;
	}
	
	public static boolean isCsrfOpen(){
		String tmp = (String)properties.get("seclib.csrf.open");
		if (StringUtil.isEmpty(tmp)){
			tmp = "on";
		}
		return (tmp.equalsIgnoreCase("on"))?true:false;
	}
	
	public static boolean isAcfOpen(){
		String tmp = (String)properties.get("seclib.acf.open");
		if (StringUtil.isEmpty(tmp)){
			tmp = "on";
		}
		return (tmp.equalsIgnoreCase("on"))?true:false;
	}
	
	public static Object getProperties(String key) {
		// Returns the raw value, or null when the key is absent.
		return properties.get(key);
	}
}
