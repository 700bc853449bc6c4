package com.iflytek.seclib.header;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the fixed set of SecureHeader names to a response, using either the shared defaults or a
 * value from the caller.
 */
public class SecureHeaderHelper {
  // Definition of secure headers
  public enum SecureHeader {
    // "X-Frame-Options"
    XFrameOptions("X-Frame-Options"),
    // "Strict-Transport-Security"
    StrictTransportSecurity("Strict-Transport-Security"),
    // "X-XSS-Protection"
    XXSSProtection("X-XSS-Protection"),
    // "X-Content-Security-Policy"
    XContentSecurityPolicy("X-Content-Security-Policy"),
    // "Content-Security-Policy"
    ContentSecurityPolicy("Content-Security-Policy"),
    // "X-WebKit-CSP"
    XWebKitCSP("X-WebKit-CSP"),
    // "X-Content-Type-Options"
    XContentTypeOptions("X-Content-Type-Options"),
    // "Cache-Control"
    CacheControl("Cache-Control"),
    // "Content-Type"
    ContentType("Content-Type");
    
    // Header name
    private String headerName;

    /**
     * Constructor
     * */
    SecureHeader(String headerName) {
      this.headerName = headerName;
    }

    /**
     * Get name of secure header
     * */
    public String getHeaderName() {
      return headerName;
    }
  }

  // Default values of security header
  public static Map<SecureHeader, String> defaultHeaderValue =
      new HashMap<SecureHeader, String>();

  // Initialize default values for each security header
  static {
    defaultHeaderValue.put(
        SecureHeader.XFrameOptions, "SAMEORIGIN");
    defaultHeaderValue.put(
        SecureHeader.StrictTransportSecurity, "max-age=2592000; includeSubDomains");
    defaultHeaderValue.put(
        SecureHeader.XXSSProtection, "0");
    // Empty defaults are still sent, as headers with an empty value.
    defaultHeaderValue.put(
        SecureHeader.XContentSecurityPolicy, "");
    defaultHeaderValue.put(
        SecureHeader.ContentSecurityPolicy, "");
    defaultHeaderValue.put(
        SecureHeader.XWebKitCSP, "");
    defaultHeaderValue.put(
        SecureHeader.XContentTypeOptions, "nosniff");
    defaultHeaderValue.put(
        SecureHeader.CacheControl, "");
    defaultHeaderValue.put(
        SecureHeader.ContentType, "text/html; charset=UTF-8");
  }

  /**
   * Add all secure headers with default values
   * */
  public void addDefaultSecureHeaders(HttpServletResponse resp) {
      // Add every secure header with its default value
      for (SecureHeader header : SecureHeader.values()) {
        // Every enum constant has a map entry, so get() never returns null here unless the public
        // map is changed. addHeader appends, so calling this twice sends each header twice.
        resp.addHeader(header.getHeaderName(), defaultHeaderValue.get(header));
      }
  }
  
  /**
   * Add a secure header with specific value
   * */
  public void addSecureHeader(HttpServletResponse resp, SecureHeader header, String value) {
      // This also appends. It does not replace a header already on the response.
      resp.addHeader(header.getHeaderName(), value);
  }
}
