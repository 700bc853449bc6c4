package com.iflytek.seclib.example;

import com.iflytek.seclib.common.RequestUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers every URL of the example application with its method and path. /login?userid=x puts
 * the user id in the session, as a login would.
 */
public class ExampleServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = RequestUtil.getPath(req);
		if ("/login".equals(path) && req.getParameter("userid") != null) {
			req.getSession().setAttribute("userid", req.getParameter("userid"));
		}
		resp.getWriter().print(req.getMethod() + " " + path + " ok");
	}
}
