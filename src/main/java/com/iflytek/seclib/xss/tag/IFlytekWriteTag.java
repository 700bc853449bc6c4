package com.iflytek.seclib.xss.tag;

import com.iflytek.seclib.common.SecureException;
import com.iflytek.seclib.xss.EncType;
import com.iflytek.seclib.xss.XSSHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

/**
 * JSP tag that writes one value to the page after formatting and encoding it; the tag body is
 * never evaluated.
 */
public class IFlytekWriteTag extends TagSupport {

	private static final long serialVersionUID = -2179695868192904197L;
	
	private static Logger logger = Logger.getLogger(IFlytekWriteTag.class);
	
	private Object value; // value attribute
	private String encType; // escape type attribute
	private String name; // name attribute
	private String property; // property attribute
	private String scope; // scope attribute
	private String format; // format for the output message

	public int doStartTag() throws JspException {

		Object originalValue = null;
		// A non-null value attribute wins, and name, property and scope are then ignored.
		if (value != null) {
			originalValue = value;
		} else {
			if (name == null) {
				throw new JspException(
						"The attributes \"value\" and \"name\" can not be null at the same time");
			} else {
				// the value is null and the name is not null, lookup here
				originalValue = lookupForValue();
			}
		}

		// A missing property value writes nothing at all, not even an empty line.
		if (originalValue == null) {
			return SKIP_BODY;
		}

		String formattedStr = format(originalValue);

		// An unknown encoding name throws IllegalArgumentException out of this method, because it
		// is not caught here.
		EncType[] encTypes = getEncTypes(encType);

		String encodedValue;
		try {
			encodedValue = XSSHelper.handle(formattedStr, encTypes);
		} catch (SecureException e) {
			logger.error("Met exception when encoding / validating the data "
					+ formattedStr);
			// On failure, fixed text replaces the data, so the unencoded string never reaches the
			// page.
			encodedValue = "ERROR: Failed to encode / validate this data";
		}

		try {
			this.pageContext.getOut().println(encodedValue);
		} catch (IOException e) {
			throw new JspException("Write encoded data to page failed", e);
		}

		return SKIP_BODY;

	}

	/**
	 * Format the value with the specific format. Numbers and dates without a
	 * specific format are output with toString()
	 * 
	 * @param value
	 * @return the formatted value, or null if the value is null
	 * @throws JspException
	 */
	private String format(Object value) throws JspException {

		if (value == null) {
			return null;
		}

		// -------pick a default format string according to its object class,
		// depends on whether there's user-defined format
		Format formatter = null;
		String formatString = this.format;

		// 1. For string object just output it, for other object use format to
		// get the output message
		if (value instanceof String) {
			// Strings are written as they are, even when a format attribute is set.
			return (String) value;
		} else if (value instanceof Number) {
			// 2. For number, if no format specified, pick a default format
			// string, otherwise use the specified one
			if (formatString == null) {
				if (value instanceof Byte || value instanceof Short
						|| value instanceof Integer || value instanceof Long
						|| value instanceof BigInteger) {
					formatString = DEFAULT_FORMAT_INT;
				} else if (value instanceof Float || value instanceof Double
						|| value instanceof BigDecimal) {
					formatString = DEFAULT_FORMAT_FLOAT;
				}
			} else {
				try {
					// applyPattern rejects a malformed pattern with IllegalArgumentException,
					// which is rethrown as JspException.
					formatter = NumberFormat.getNumberInstance();
					((DecimalFormat) formatter).applyPattern(formatString);
				} catch (IllegalArgumentException e) {
					throw new JspException("Failed to set formatter", e);
				}
			}
		} else if (value instanceof Date) {
			if (formatString == null) {
				if (value instanceof java.sql.Timestamp) {
					formatString = DEFAULT_FORMAT_SQL_TIMESTAMP;
				} else if (value instanceof java.sql.Date) {
					formatString = DEFAULT_FORMAT_SQL_DATE;
				} else if (value instanceof java.sql.Time) {
					formatString = DEFAULT_FORMAT_SQL_TIME;
				} else if (value instanceof Date) {
					formatString = DEFAULT_FORMAT_DATE;
				}
			} else {
				formatter = new SimpleDateFormat(formatString);
			}
		}

		if (formatter != null) {
			// formatter is set only when a format attribute was given for a Number or Date; every
			// other value goes through toString().
			return formatter.format(value);
		} else {
			return value.toString();
		}
	}

	private Object lookupForValue() throws JspException {

		// here name can't be null, since it've been checked before

		// judge whether it is in given scope first

		Object bean = null;

		if (scope == null) {
			// findAttribute searches page, request, session and then application scope, and the
			// first match wins.
			bean = this.pageContext.findAttribute(name);
		} else {
			// scope must exactly match one of the lowercase keys in scopes.
			bean = this.pageContext.getAttribute(name, scopes.get(scope)
					.intValue());
		}

		if (bean == null) {
			throw new JspException("Cannot find bean named " + name);
		}

		// if property is null, then return the bean here
		if (property == null) {
			return bean;
		}

		// if property is not null, then try to get property
		try {
			// A property that resolves to null makes doStartTag write nothing.
			return PropertyUtils.getProperty(bean, property);
		} catch (Exception e) {
			throw new JspException("Failed to find property " + property
					+ " of bean " + name);
		}
	}

	/**
	 * Parse the input encode attribute string into EncType objects which are
	 * used just for later escaping
	 * 
	 * @param encType
	 * @return The EncType s found in parsing
	 */
	private EncType[] getEncTypes(String encType) {

		final String ENCTYPESEP = "_in_";

		// default to HTML encoding
		if (encType == null) {
			// Without an encType attribute, output is HTML-encoded only.
			return new EncType[] { EncType.HTML };
		}

		// Lowercasing first makes the separator case-insensitive, and split treats it as a regex.
		// For example, "HTML" becomes ["html"], and each part becomes an EncType after trimming
		// and uppercasing.
		String[] parts = encType.toLowerCase().split(ENCTYPESEP);

		EncType[] encTypes;
		int len = parts.length;
		encTypes = new EncType[len];

		for (int i = 0; i < len; ++i) {
			encTypes[i] = EncType.valueOf(parts[i].trim().toUpperCase());
		}

		return encTypes;

	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getEncType() {
		return encType;
	}

	public void setEncType(String encType) {
		this.encType = encType;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	private static final Map<String, Integer> scopes = new HashMap<String, Integer>();

	static {
		scopes.put("page", new Integer(PageContext.PAGE_SCOPE));
		scopes.put("request", new Integer(PageContext.REQUEST_SCOPE));
		scopes.put("session", new Integer(PageContext.SESSION_SCOPE));
		scopes.put("application", new Integer(PageContext.APPLICATION_SCOPE));
	}

	// Default format strings for numeric and date values
	private static final String DEFAULT_FORMAT_INT = "######";
	private static final String DEFAULT_FORMAT_FLOAT = "######,####";
	private static final String DEFAULT_FORMAT_SQL_TIMESTAMP = "hh 'o''clock' a, zzzz";
	private static final String DEFAULT_FORMAT_SQL_DATE = "EEE, MMM d, ''yy";
	private static final String DEFAULT_FORMAT_SQL_TIME = "h:mm a";
	private static final String DEFAULT_FORMAT_DATE = "hh 'o''clock' a, zzzz";
}
