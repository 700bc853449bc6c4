/*
 * Pairs a URI pattern with an action string and a checker method. The pattern decides whether a
 * request path and its parameters match, and check runs the checker to decide whether access
 * passes. check turns any non-Boolean result or any exception into false, so a failing checker
 * denies access.
 */
package com.iflytek.seclib.acf.entity;

import com.iflytek.seclib.acf.CheckerMethod;
import com.iflytek.seclib.common.entity.UriPattern;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The class encapsules a rule configured in the configuration file.
 * 
 */
public class Rule {

	private static Logger logger = Logger.getLogger(Rule.class);

	private UriPattern uriPattern;
	private String actions;
	private CheckerMethod checkerMethod;


	/**
	 * @param uriPattern the uriPattern to set
	 */
	public void setUriPattern(UriPattern uriPattern) {
		this.uriPattern = uriPattern;
	}

	/**
	 * @return the actions
	 */
	public String getActions() {
		return actions;
	}

	/**
	 * @param actions the actions to set
	 */
	public void setActions(String actions) {
		this.actions = actions;
	}

	/**
	 * @param checkerMethod the checkerMethod to set
	 */
	public void setCheckerMethod(CheckerMethod checkerMethod) {
		this.checkerMethod = checkerMethod;
	}

	public Map<String, String> getParams() {
		// getParams, getPath and isMatch all go through uriPattern, so calling them before
		// setUriPattern throws NullPointerException.
		return uriPattern.getParams();
	}

	public String getPath() {
		return uriPattern.getPath();
	}

	public boolean check() {
		try {
			Object result = checkerMethod.invoke();
			// A null result fails instanceof and takes the false branch, the same as a wrong type.
			if (result instanceof Boolean) {
				return (Boolean) result;
			} else {
				logger.error("The return type of checker method is incorrect, should be boolean");
				return false;
			}
		} catch (Exception e) {
			logger.error("Run the rule checker failed. Exceptioin", e);
			return false;
		}
	}

	public boolean isMatch(String path, Map<String, String[]> params) {
		return uriPattern.isMatch(path, params);
	}
}
