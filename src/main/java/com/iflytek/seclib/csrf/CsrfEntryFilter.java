/*
 * Servlet filter that asks CsrfHandler to classify each request and then acts on the result: pass
 * the request through, reject it with SecurityException, or pass it through after publishing a
 * token. init must run first, because it builds the handler from the init parameters and fails
 * startup if the configuration cannot be loaded. On success the token can go into a response
 * header, the session, or both. The header is issued again when the downstream chain changes or
 * drops the session.
 */
package com.iflytek.seclib.csrf;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * CSRF过滤器。类属性在启动类配置
 */
public class CsrfEntryFilter implements Filter {
    private static Logger logger = Logger.getLogger(CsrfEntryFilter.class);

    private CsrfHandler csrfHandler;
    /**
     * Holds the raw TokenInSession init parameter; only the exact value "on" stores the token in
     * the session.
     */
    private String sessionFlag;

    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        Result result = csrfHandler.check(req);
        switch (result) {
            case NOTHING: // 既非合法的CSRF请求，也不是需要防护的URL，直接透传
                filterChain.doFilter(request, response);
                break;
            case FAIL: // 非法的CSRF请求，抛出异常
                // SecurityException is unchecked, so the chain is not called and the exception
                // reaches the container.
                throw new SecurityException("Do not have valid CSRF token");
            case SUCCESS: // 合法的请求
                // getSession() creates a session if none exists, so a successful request always
                // has an ID to compare after the chain runs.
                String sessionIdBefore = req.getSession().getId();
                if (csrfHandler.tokenInRespHeader()) {
                    this.createCsrfTokenHeader(req, resp);
                }
                if (CsrfConstant.VALUE_ON.equals(this.sessionFlag)) {
                    this.createCsrfTokenSession(req, resp);
                }

                filterChain.doFilter(request, response);

                // CSRF Token可能与Session ID绑定，若请求处理后Session ID发生改变，需重新在响应头中设置CSRF Token
                if (csrfHandler.tokenInRespHeader()) {
                    HttpSession session = req.getSession(false);
                    // A session invalidated downstream and not recreated counts as a change, just
                    // like a new ID.
                    if (session == null || !session.getId().equals(sessionIdBefore)) {
                        // Headers set after the response is committed would not reach the client,
                        // so only a warning is logged.
                        if (resp.isCommitted()) {
                            logger.warn(
                                    "CSRF token is changed, but unable to set it to response header because the response is committed");
                        } else {
                            logger.debug("Session ID was changed, so set CSRF token again");
                            this.createCsrfTokenHeader(req, resp);
                        }
                    }
                }
                break;
            default:
                // Guards against Result values that this switch does not handle.
                throw new ServletException("The result " + result.name() + " is not handled");
        }
    }

    private void createCsrfTokenHeader(HttpServletRequest req, HttpServletResponse resp) {
        try {
            // Token failures are logged, not thrown, so the request still proceeds without the
            // header.
            resp.setHeader(CsrfConstant.CSRFTOKEN, this.csrfHandler.createValidCsrfToken(req));
        } catch (Exception e) {
            logger.error("Generate CSRF token in response header failed", e);
        }
    }

    private void createCsrfTokenSession(HttpServletRequest req, HttpServletResponse resp) {
        try {
            req.getSession().setAttribute(CsrfConstant.CSRFTOKEN, this.csrfHandler.createValidCsrfToken(req));
        } catch (Exception e) {
            logger.error("Generate CSRF token in response header failed", e);
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        String tokenInRespHeader = filterConfig.getInitParameter(CsrfConstant.TAG_TOKENINRESPHEADER);
        String checkReferer = filterConfig.getInitParameter(CsrfConstant.TAG_CHECKREFERER);
        String confFileNames = filterConfig.getInitParameter(CsrfConstant.FILTERCONF_CONFIGFILES);
        // Without a ConfigFile parameter the default path config/csrf.json is used.
        if (confFileNames == null) {
            confFileNames = CsrfConstant.FILTERCONF_DEFAULTCONFIGFILE;
        }
        this.sessionFlag = filterConfig.getInitParameter(CsrfConstant.TAG_TOKENINSESSION);

        this.csrfHandler = new CsrfHandler();
        // Each flag is true only for the exact value "on"; a missing parameter turns it off.
        boolean initResult = this.csrfHandler.init(confFileNames, CsrfConstant.VALUE_ON.equals(tokenInRespHeader),
                CsrfConstant.VALUE_ON.equals(checkReferer));
        if (!initResult) {
            throw new ServletException("Load CSRF configuration files failed.");
        }
    }
}
