/*
 * Entry point for access control: init builds the configuration and two fallback actions, check
 * matches the current request to a rule and reports a Result, and the handle methods run the
 * fallback the caller picks from it. init must run first, since config is null until then. Lookup
 * tries every loaded file's exact-path rules before any wildcard rule, so an exact rule in one
 * file beats a wildcard in another.
 */
package com.iflytek.seclib.acf;

import com.iflytek.seclib.acf.entity.AcfConfig;
import com.iflytek.seclib.acf.entity.CompConfig;
import com.iflytek.seclib.acf.entity.Rule;
import com.iflytek.seclib.common.RequestUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 该类提供给用户的访问控制框架的请求处理
 *
 */
public class RequestHandler {
	
	private static Logger logger = Logger.getLogger(RequestHandler.class);

	private AcfConfig config;

	private ExecutorService reloadExecutor;

	/**
	 * 初始化方法
	 * 
	 * @param confFileNames
	 *            用于指定访问控制的规则的配置文件的名字列表，以逗号分隔
	 * @param reloadInterval
	 *            用于设定重新加载配置文件的时间间隔，不大于0时不重新加载
	 * @param noRuleFoundAction 当没有找到访问控制规则时执行的方法
	 * @param ruleCheckFailAction 当没通过规则检查时执行的方法
	 * @return true为正常启动，false为异常
	 */
	public boolean init(String confFileNames, int reloadInterval, String noRuleFoundAction, String ruleCheckFailAction) {
		logger.debug("RequestHandler init start");
		this.config = new AcfConfig();
		// Both fallback expressions share one checker cache and have no default checker, so any
		// user method they name must be qualified with its class.
		Map<String, Object> checkerClasses = new HashMap<String, Object>();
		config.setNoRuleFoundChecker(ExpressionParser.parseExpression(noRuleFoundAction, null, checkerClasses));
		config.setRuleCheckFailChecker(ExpressionParser.parseExpression(ruleCheckFailAction, null, checkerClasses));
		String[] confFileNameArr = confFileNames.split(AcfConstant.FILTERCONF_CONFIGFILESEP);
		// Files load in the listed order; the first that fails stops init with false, leaving
		// earlier files registered.
		for (String confFileName : confFileNameArr) {
			CompConfig compConfig = ConfigLoader.loadConfig(confFileName);
			if (compConfig == null) {
				logger.error("Load configuration file " + confFileName + " failed");
				return false;
			}
			config.setCompConfig(confFileName, compConfig);
		}
		// A positive interval starts background reloading; the executor is kept only so destroy
		// can stop it.
		if (reloadInterval > 0) {
			reloadExecutor = ConfigLoader.reloadConfigFiles(config, confFileNameArr, reloadInterval);
		}

		logger.debug("RequestHandler init done");
		return true;
	}
	
	/**
	 * 停止重新加载配置文件
	 */
	public void destroy() {
		if (reloadExecutor != null) {
			// shutdownNow also interrupts a reload in progress.
			reloadExecutor.shutdownNow();
		}
	}

	/**
	 * 处理没找到访问控制的情况
	 */
	public void handleNoRuleFound() {
		try {
			// Any failure of the action, including one it throws itself, becomes an unchecked
			// SecurityException carrying the cause.
			config.getNoRuleFoundChecker().invoke();
		} catch (Exception e) {
			throw new SecurityException("Failed to handle the case that no rule found", e);
		}
	}
	
	/**
	 * 处理规则未匹配的情况
	 */
	public void handleRuleCheckFail() {
		try {
			config.getRuleCheckFailChecker().invoke();
		} catch (Exception e) {
			throw new SecurityException("Failed to hanle the case that rule check failed", e);
		}
	}
	

	/**
	 * 用于检查当前请求是否满足对应的规则
	 */
	public Result check() {
		HttpServletRequest request = AcfContext.getReq();
		String path = RequestUtil.getPath(request);
        String method = request.getMethod();
		logger.debug(path + " (" + method + ") - checking privilege");
		Map<String, String[]> reqParams = request.getParameterMap();
		Rule rule = findRule(path, reqParams);
		if (rule == null) {
			logger.warn("No rule found for path " + path);
			return Result.NORULEFOUND;
		} else {
			if (rule.check()) {
				logger.debug(path + " (" + method + ") - meet privilege requirement");
				return Result.SUCCESS;
			} else {
				logger.error(path + " (" + method + ") - DOES NOT meet privilege requirement");
				return Result.FAIL;
			}
		}
	}
	
	/**
	 * 用于根据URI和HTTP请求参数来定位一条规则
	 * @param path   HTTP请求的URI
	 * @param params HTTP请求的参数
	 */
	public Rule findRule(String path, Map<String, String[]> params) {
		config.checkStandbyCompConfig();
		// 从精确规则表查找
		Rule rule = findInHardRules(path, params);
		if (rule == null) {
			// 找不到精确规则，匹配通配符规则
			rule = findInWildcardRules(path, params);
		}
		
		return rule;
	}

	private Rule findInHardRules(String path, Map<String, String[]> params) {
		Set<String> keys = config.getAllCompConfigName();
		for (String key : keys) {
			CompConfig compConfig = config.getCompConfigByName(key);
			// Only rules registered under this exact path are tried; a file with none gives null
			// and is skipped.
			List<Rule> hardRules = compConfig.getHardRulesByPath(path);
			if (hardRules != null) {
				for (Rule rule : hardRules) {
					// The first rule whose isMatch accepts both path and parameters wins.
					if (rule.isMatch(path, params)) {
						logger.debug(path + " - found matched hard rule");
						return rule;
					}
				}
			}
		}
		return null;
	}

	private Rule findInWildcardRules(String path, Map<String, String[]> params) {
		Set<String> keys = config.getAllCompConfigName();
		for (String key : keys) {
			CompConfig compConfig = config.getCompConfigByName(key);
			List<Rule> wildcardRules = compConfig.getWildcardRules();
			// Wildcard rules are tried in list order per file; if none match, null leads check to
			// return NORULEFOUND.
			for (Rule rule : wildcardRules) {
				if (rule.isMatch(path, params)) {
					logger.debug(path + " - found matched wildcard rule");
					return rule;
				}
			}
		}
		return null;
	}
}
