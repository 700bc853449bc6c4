package com.iflytek.seclib.xss;

import com.iflytek.seclib.common.SecureException;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

/**
 * XSS protection helper
 * <p>
 * Provide a centralized way to prevent XSS attacks
 * </p>
 */
public class XSSHelper {

	private static Logger logger = Logger.getLogger(XSSHelper.class);

	/**
	 * One encoder of each kind is shared by all calls.
	 */
	private static Encoder.HTMLEncoder htmlEncoder = new Encoder.HTMLEncoder();
	private static Encoder.JSEncoder jsEncoder = new Encoder.JSEncoder();
	private static Encoder.UrlParamEncoder urlParamEncoder = new Encoder.UrlParamEncoder();
	private static Encoder.CSSEncoder cssEncoder = new Encoder.CSSEncoder();

	/**
	 * Handle the incoming data based on the type required
	 * <p>
	 * The encoding or other type of process will be performed on <i>data</i>
	 * based on type <i>encTypes</i>. If <i>encTypes</i> is an empty set (with no
	 * <code>EncType</code> value specified), EncType.HTML is applied to
	 * <i>data</i> by default
	 * </p>
	 * 
	 * @param data
	 *            incoming data
	 * @param exceptChar
	 *            this parameter is usually a string which contains characters
	 *            that should not get encoded in HTML, JS, URL param and CSS.
	 * @param encTypes
	 *            the types which indicate the target format and to what data
	 *            need to be handled
	 * 
	 * @return processed data
	 */
	public static String handle(String data, String exceptChar, EncType... encTypes) {
		// Null passes through without being encoded or checked, even for URL.
		if (data == null) {
			return null;
		}
		String encodedData = data;
		// Types are applied in the given order, each to the previous result. JS then HTML
		// therefore differs from HTML then JS, and a repeated type encodes twice.
		for (EncType encType : encTypes) {
			encodedData = handle(encodedData, exceptChar, encType);
		}
		// HTML is the default only when no type is given at all.
		if (encTypes.length == 0) {// default
			encodedData = handle(encodedData, exceptChar, EncType.HTML);
		}

		return encodedData;
	}

	/**
	 * Handle the incoming data based on the type required
	 * <p>
	 * The encoding or other type of process will be performed on <i>data</i>
	 * based on type <i>encTypes</i>. If <i>encTypes</i> is an empty set (with no
	 * <code>EncType</code> value specified), EncType.HTML is applied to
	 * <i>data</i> by default
	 * </p>
	 * 
	 * @param data
	 *            incoming data
	 * @param encTypes
	 *            the types which indicate the target format and to what data
	 *            need to be handled
	 * @return processed data
	 */
	public static String handle(String data, EncType... encTypes) {
		if (data == null) {
			return null;
		}
		String encodedData = data;
		for (EncType encType : encTypes) {
			encodedData = handle(encodedData, encType);
		}
		if (encTypes.length == 0) {// default
			encodedData = handle(encodedData, EncType.HTML);
		}
		return encodedData;
	}

	private static String handle(String data, EncType encType) {
		String encodedData;
		switch (encType) {
		case HTML:
			encodedData = encodeHTML(data);
			break;
		case JS:
			encodedData = encodeJS(data);
			break;
		case URL:
			encodedData = validateURL(data);
			break;
		case URLPARAM:
			encodedData = encodeUrlParam(data);
			break;
		case CSS:
			encodedData = encodeCSS(data);
			break;
		default:
			// Reached only by an EncType constant that has no case above.
			logger.error("Encoding type " + encType.name() + " is not implemented");
			throw new SecureException("This case is not handled. Encoding type - " + encType.name());
		}
		return encodedData;
	}

	/**
	 * exceptChar goes to every encoder. URL validation does not use it.
	 */
	private static String handle(String data, String exceptChar, EncType encType) {
		String encodedData;
		switch (encType) {
		case HTML:
			encodedData = encodeHTML(data, exceptChar);
			break;
		case JS:
			encodedData = encodeJS(data, exceptChar);
			break;
		case URL:
			encodedData = validateURL(data);
			break;
		case URLPARAM:
			encodedData = encodeUrlParam(data, exceptChar);
			break;
		case CSS:
			encodedData = encodeCSS(data, exceptChar);
			break;
		default:
			logger.error("Encoding type " + encType.name() + " is not implemented");
			throw new SecureException("This case is not handled. Encoding type - " + encType.name());
		}
		return encodedData;
	}

	private static String validateURL(String url) {
		// The trimmed text is used only for parsing and messages. The original string is what gets
		// returned.
		String temp = url.trim();
		URI uri;
		try {
			uri = new URI(temp);
		} catch (URISyntaxException e) {
			throw new SecureException("The URL " + temp + " is not a valid URI", e);
		}
		String scheme = uri.getScheme();
		// Relative URLs have no scheme and are accepted. The scheme comparison ignores case, so
		// "HTTP" passes, while any other scheme such as "javascript" throws.
		if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
			// Returns the input unchanged, including any surrounding whitespace.
			return url;
		} else {
			throw new SecureException("The protocol of URL " + temp + " is not in allowed list");
		}
	}

	private static String encodeHTML(String data) {
		return htmlEncoder.encode(data);

	}

	private static String encodeJS(String data) {
		return jsEncoder.encode(data);
	}

	private static String encodeUrlParam(String data) {
		return urlParamEncoder.encode(data);
	}

	private static String encodeCSS(String data) {
		return cssEncoder.encode(data);
	}

	private static String encodeHTML(String data, String exceptChar) {
		return htmlEncoder.encode(data, exceptChar);

	}

	private static String encodeJS(String data, String exceptChar) {
		return jsEncoder.encode(data, exceptChar);
	}

	private static String encodeUrlParam(String data, String exceptChar) {
		return urlParamEncoder.encode(data, exceptChar);
	}

	private static String encodeCSS(String data, String exceptChar) {
		return cssEncoder.encode(data, exceptChar);
	}
}
