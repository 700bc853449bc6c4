/*
 * Answers every request of the example application with its method and path, so tests can see that
 * a request got through the filters. It also stands in for login and upload endpoints.
 */
package com.iflytek.seclib.example;

import com.iflytek.seclib.SecLib;
import com.iflytek.seclib.common.RequestUtil;
import com.iflytek.seclib.file.FileUploadConfig;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers every URL of the example application with its method and path. /login?userid=x puts
 * the user id in the session, as a login would. /upload stores .png and .txt files of up to 1 KiB
 * (4 KiB a request) under UPLOAD_ROOT and answers the upload state as JSON.
 */
public class ExampleServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * FileUploadTest reads the stored files from this same directory.
	 */
	public static final String UPLOAD_ROOT = System.getProperty("java.io.tmpdir") + "/seclib-upload";

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = RequestUtil.getPath(req);
		if ("/login".equals(path) && req.getParameter("userid") != null) {
			// No password is checked; any userid value starts a logged-in session.
			req.getSession().setAttribute("userid", req.getParameter("userid"));
		}
		if ("/upload".equals(path)) {
			FileUploadConfig config = new FileUploadConfig(UPLOAD_ROOT, 1024, 4096, new String[] { ".png", ".txt" });
			// The upload result is printed as JSON, which FileUploadTest compares literally.
			resp.getWriter().print(SecLib.file.upload(req, config, "/").toJSONString());
			return;
		}
		// Tests compare this body exactly, for example "GET /public/x ok".
		resp.getWriter().print(req.getMethod() + " " + path + " ok");
	}
}
