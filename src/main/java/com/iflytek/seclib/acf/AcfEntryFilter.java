/*
 * A servlet filter that builds a RequestHandler from the configuration files named in its init
 * parameters. For each request it stores the request and response in AcfContext, runs the
 * handler's check, and acts on the result. A request with no matching rule still goes down the
 * chain after handleNoRuleFound runs. A failed check does not call the chain, so
 * handleRuleCheckFail alone decides the response. Any other result value raises a
 * ServletException.
 */
package com.iflytek.seclib.acf;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AcfEntryFilter implements Filter {
	private RequestHandler requestHandler;
	@Override
	public void destroy() {
		// Null when init stopped before the handler was made
		if (requestHandler != null) {
			requestHandler.destroy();
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
	
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse resp = (HttpServletResponse)response;
		
		// check() takes no arguments, so the request it judges must already be in AcfContext.
		AcfContext.setReq(req);
		AcfContext.setResp(resp);
		
		//Do check
		Result result = requestHandler.check();
		switch (result) {
			case NORULEFOUND:
				requestHandler.handleNoRuleFound(); 
				filterChain.doFilter(request,response);
				break;
            case SUCCESS:
                filterChain.doFilter(request,response);
                break;
            // The chain is not called here, so the request stops at this filter.
            case FAIL:
            	requestHandler.handleRuleCheckFail();
                break;
            default:
                throw new ServletException("The result " + result.name() + " is not handled");
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String confFileNames = filterConfig.getInitParameter(AcfConstant.FILTERCONF_CONFIGFILES);
		if(confFileNames == null){
			confFileNames = AcfConstant.FILTERCONF_DEFAULTCONFIGFILE;
		}
		String reloadIntervalStr = filterConfig.getInitParameter(AcfConstant.FILTERCONF_RELOADINTERVAL);
		// -1 is passed on when ReloadInterval is unset. A non-numeric value throws
		// NumberFormatException out of init.
		int realodInterval = -1;
		if(reloadIntervalStr != null){
			realodInterval = Integer.parseInt(reloadIntervalStr);
		}
		String noRuleFoundAction = filterConfig.getInitParameter(AcfConstant.FILTERCONF_NORULEFOUND);
		String ruleCheckFailAction = filterConfig.getInitParameter(AcfConstant.FILTERCONF_RULECHECKFAIL);
		if(noRuleFoundAction == null || ruleCheckFailAction == null){
			throw new ServletException("NoRuleFound or RuleCheckFail rule is not set in ACF filter");
		}
		requestHandler = new RequestHandler();
		// A false return aborts the filter's start. requestHandler is already assigned by then, so
		// destroy still calls its destroy method.
		if(!requestHandler.init(confFileNames, realodInterval, noRuleFoundAction, ruleCheckFailAction)){
			throw new ServletException("Load ACF configuration files failed.");
		}
	}
}
