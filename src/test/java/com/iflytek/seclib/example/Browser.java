/*
 * Minimal HTTP client for the tests, built on HttpURLConnection. It starts the example application
 * once, on a free port, and can also start a bare context holding a single filter. Each send
 * stores the status, the headers and the body on the instance and picks up the session cookie, so
 * later requests from the same Browser stay in the same session. Redirects are never followed.
 */
package com.iflytek.seclib.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Test helper: an HTTP client for the example application that keeps the session cookie and
 * does not follow redirects. The application is started once per test run on a free port.
 */
public class Browser {
	/**
	 * Base URL of the example application, shared by every instance. It is set on the first call
	 * to root().
	 */
	private static String root;

	/**
	 * Held per instance, so each new Browser starts without a session.
	 */
	private String sessionCookie;

	/**
	 * code, headers and body describe the last response and are overwritten by every send.
	 */
	public int code;
	public Map<String, List<String>> headers;
	public String body;

	/**
	 * Synchronized so that concurrent first calls cannot start two servers.
	 */
	public static synchronized String root() throws Exception {
		if (root == null) {
			root = url(ExampleServer.start(0)) + ExampleServer.CONTEXT_PATH;
		}
		return root;
	}

	/**
	 * Starts a context /r with one filter, given init parameter names and values, in front of
	 * ExampleServlet. Throws when the filter fails to start.
	 */
	public static Server startWithFilter(Class<? extends Filter> filter, String... initParams) throws Exception {
		// Port 0 lets the operating system choose a free port, and url() reads it back.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler(server, "/r", ServletContextHandler.SESSIONS);
		FilterHolder holder = context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		// initParams alternate name and value and must hold an even count.
		for (int i = 0; i < initParams.length; i += 2) {
			holder.setInitParameter(initParams[i], initParams[i + 1]);
		}
		context.addServlet(ExampleServlet.class, "/");
		try {
			server.start();
		} catch (Exception e) {
			// Stopping after a failed start releases the port and threads before the exception
			// reaches the caller.
			server.stop();
			throw e;
		}
		return server;
	}

	public static String url(Server server) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public Browser get(String path, String... headerPairs) throws Exception {
		// The path is relative to root(), so the first request starts the example application.
		return send("GET", root() + path, null, null, headerPairs);
	}

	/** POST of a form-urlencoded body */
	public Browser post(String path, String form, String... headerPairs) throws Exception {
		return send("POST", root() + path, "application/x-www-form-urlencoded",
				form.getBytes(StandardCharsets.UTF_8), headerPairs);
	}

	public Browser send(String method, String url, String contentType, byte[] content, String... headerPairs)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		// Redirects come back as they are, so tests can check 302 and Location.
		conn.setInstanceFollowRedirects(false);
		if (sessionCookie != null) {
			conn.setRequestProperty("Cookie", sessionCookie);
		}
		// These pairs are set after the session cookie, so a "Cookie" pair replaces it for this
		// request.
		for (int i = 0; i < headerPairs.length; i += 2) {
			conn.setRequestProperty(headerPairs[i], headerPairs[i + 1]);
		}
		if (content != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(content);
			}
		}
		code = conn.getResponseCode();
		headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		for (Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
			// The status line is stored under a null key, which the case-insensitive TreeMap
			// cannot hold.
			if (e.getKey() != null) {
				headers.put(e.getKey(), e.getValue());
			}
		}
		for (String setCookie : headers("Set-Cookie")) {
			// Only JSESSIONID cookies that carry a Path attribute are kept, cut at the first ';':
			// "JSESSIONID=ab; Path=/app" gives "JSESSIONID=ab".
			if (setCookie.startsWith("JSESSIONID=") && setCookie.contains("Path=")) {
				sessionCookie = setCookie.substring(0, setCookie.indexOf(';'));
			}
		}
		// getInputStream throws for 4xx and 5xx, so those responses are read from the error
		// stream, which may be null.
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null) {
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0;) {
				buf.write(chunk, 0, n);
			}
			in.close();
		}
		body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
		return this;
	}

	public String header(String name) {
		List<String> values = headers.get(name);
		// Returns only the first value. Use headers(name) for repeated headers such as Set-Cookie.
		return values == null ? null : values.get(0);
	}

	public List<String> headers(String name) {
		List<String> values = headers.get(name);
		return values == null ? Collections.<String>emptyList() : values;
	}

	/** the session's CSRF token, from the response header of a POST that needs none */
	public String csrfToken() throws Exception {
		// This POST also creates the session, and its cookie is kept for later calls.
		return post("/public/start", "").header("IFLYTEK_CSRFTOKEN");
	}

	/** a Referer of the example application itself */
	public static String ownReferer() throws Exception {
		return root() + "/public/form";
	}
}
