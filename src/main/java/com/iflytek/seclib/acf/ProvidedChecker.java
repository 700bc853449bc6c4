/*
 * Built-in methods that expression operators and keywords resolve to by name; the logical ones
 * combine boolean results of sub-calls, the rest read or act on the request and response from
 * AcfContext.
 */
package com.iflytek.seclib.acf;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 该类提供表达式中可直接使用的内置检查方法
 *
 */
public class ProvidedChecker {
	
	private static Logger logger = Logger.getLogger(ProvidedChecker.class);
	
    /**
     * 逻辑与操作，
     * 如果同为true，则返回true，否则返回false
     */
    public boolean andMethod( boolean value1, boolean value2 ) {
        if ((value1 == true) && (value2 == true)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 逻辑或操作
     * 只要两个参数中有一个为true，则返回true，否则返回false
     */
    public boolean orMethod( boolean value1, boolean value2 ) {
        if ((value1 == false) && (value2 == false)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 逻辑取反操作
     */
    public boolean notMethod( boolean value1 ) {
        return (!value1);
    }

    /**
     * 该方法用于对所有访问都放行
     */
    public boolean everyone() {
        return true;
    }

    /**
     * 该方法用于跳转到指定页面
     */
    public boolean redirect(String url) {
        HttpServletRequest req = AcfContext.getReq();
        String contextPath = req.getContextPath();
        // Absolute paths get the context path prepended unless they already begin with it: with
        // /app, /login becomes /app/login while /app/home stays; relative URLs are left alone.
        if (!url.startsWith(contextPath) && (url.charAt(0) == '/')) {
            url = contextPath + url;
        }
        try {
            HttpServletResponse response = AcfContext.getResp();
            response.sendRedirect(url);
        } catch (IOException e) {
            logger.error("Failed to redirect to " + url, e);
        }
        // Returns true even when sending the redirect fails; the failure is only logged.
        return true;
    }

    /**
     * 该方法用于从request对象中获取指定cookie的值
     */
    public String getCookie( String cookieName ) {
        HttpServletRequest request = AcfContext.getReq();
        Cookie[] cookies = request.getCookies();
        // 请求不带cookie时getCookies返回null
        if (cookies == null) {
            return null;
        }
        // The first cookie whose name matches exactly wins.
        for (Cookie cookie : cookies) {
            if (cookieName.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * 该方法用于从request对象中获取参数的值
     */
    public String getParam( String paramName ) {
        HttpServletRequest request = AcfContext.getReq();
        return request.getParameter(paramName);
    }

    /**
     * 该方法用于从request对象中获取请求头的值
     */
    public String getHeader( String headerName ) {
        HttpServletRequest request = AcfContext.getReq();
        return request.getHeader(headerName);
    }

    /**
     * 该方法用于写warning级别的日志
     */
    public void writeWarnLog( String msg ) {
        // The request URI is prefixed so the warning shows which path triggered it.
        logger.warn(AcfContext.getReq().getRequestURI() + " - " + msg);
    }

}
