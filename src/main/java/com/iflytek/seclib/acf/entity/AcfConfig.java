/*
 * Holds the access-control configuration that request threads and a reload thread share. It keeps
 * the active per-component configs, a standby set of newly loaded configs that wait for their
 * effective time, and the two default actions with their checker methods: one for a failed rule
 * check and one for a request that no rule matches. A loader stores new configs with
 * setStandByCompConfig. checkStandbyCompConfig later promotes each standby whose effective time
 * has passed into the active map, so requests keep using the old config until then.
 */
package com.iflytek.seclib.acf.entity;

import com.iflytek.seclib.acf.CheckerMethod;
import com.iflytek.seclib.acf.ProvidedChecker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The class holds the component configurations and the configuration of checker. The checker
 * includes default action to execute when the request can not hit any rule in configuration
 * file and the default action to execute when a rule is executed but the result is not allow access.
 * 
 */
public class AcfConfig {

	private static Logger logger = Logger.getLogger(AcfConfig.class);
	/**
	 * One ProvidedChecker is built when the class loads, and every AcfConfig instance gets that
	 * same object from getProvidedChecker.
	 */
	private static Object provideChecer = new ProvidedChecker();

	// default action to execute when a rule is hit and the rule check is not
	// passed. In general, it should be exception or redirect.
	private String ruleCheckFail;
	private CheckerMethod ruleCheckFailChecker;
	// default action to execute when no rules hits. In general, it should not
	// allow any access by default.
	private String noRuleFound;
	private CheckerMethod noRuleFoundChecker;

	// The key of compConfigs is the compConfig file name or component name. Request threads and
	// the reload thread share both maps.
	private Map<String, CompConfig> compConfigs = new ConcurrentHashMap<>();
	// This map used to save the newly updated configuration
	private Map<String, CompConfig> standbyCompConfigs = new ConcurrentHashMap<>();

	public AcfConfig() {

	}

	/**
	 * Use newly updated compConfig when it's effective
	 */
	public void checkStandbyCompConfig() {
		// Only names already in the active map are scanned, so a standby stored under a name with
		// no active config is never promoted here; setCompConfig must add that name first.
		Set<String> keys = compConfigs.keySet();
		long currentTime = System.currentTimeMillis();
		for (String key : keys) {
			CompConfig standby = standbyCompConfigs.get(key);
			if (standby != null) {
				long effectiveTime = standby.getEffetiveTime();
				// An effective time of zero or below counts as not scheduled, so that standby
				// keeps waiting. Example: effective time 1000 with current time 1500 is promoted,
				// while 2000 waits.
				if (effectiveTime > 0 && effectiveTime <= currentTime) {
					logger.debug("Use newly updated configuration for " + key);
					compConfigs.put(key, standby);
					// A newer standby stored meanwhile by the reload thread stays
					standbyCompConfigs.remove(key, standby);
				}
			}
		}
	}

	/**
	 * @return the names of all compConfigs
	 */
	public Set<String> getAllCompConfigName() {
		// The returned set is a live view of the concurrent map, so it shows later promotions and
		// additions, and iterating it never throws ConcurrentModificationException.
		return compConfigs.keySet();
	}

	/**
	 * @return the compConfig by name
	 */
	public CompConfig getCompConfigByName(String name) {
		return compConfigs.get(name);
	}

	public void setCompConfig(String name, CompConfig compConfig) {
		// ConcurrentHashMap rejects null keys and values, so a null name or config throws
		// NullPointerException here and in the standby setter.
		this.compConfigs.put(name, compConfig);
	}

	public CompConfig getStandbyCompConfigByName(String name) {
		return standbyCompConfigs.get(name);
	}

	public void setStandByCompConfig(String name, CompConfig compConfig) {
		standbyCompConfigs.put(name, compConfig);
	}

	public void removeStandbyCompConfigByName(String name) {
		standbyCompConfigs.remove(name);
	}

	/**
	 * @return the ruleCheckFail
	 */
	public String getRuleCheckFail() {
		return ruleCheckFail;
	}

	/**
	 * @param ruleCheckFail the ruleCheckFail to set
	 */
	public void setRuleCheckFail(String ruleCheckFail) {
		this.ruleCheckFail = ruleCheckFail;
	}

	/**
	 * @return the noRuleFound
	 */
	public String getNoRuleFound() {
		return noRuleFound;
	}

	/**
	 * @param noRuleFound the noRuleFound to set
	 */
	public void setNoRuleFound(String noRuleFound) {
		this.noRuleFound = noRuleFound;
	}

	/**
	 * @return the provideChecer
	 */
	public static Object getProvidedChecker() {
		return provideChecer;
	}

	/**
	 * @return the ruleCheckFailChecker
	 */
	public CheckerMethod getRuleCheckFailChecker() {
		return ruleCheckFailChecker;
	}

	/**
	 * @param ruleCheckFailChecker the ruleCheckFailChecker to set
	 */
	public void setRuleCheckFailChecker(CheckerMethod ruleCheckFailChecker) {
		this.ruleCheckFailChecker = ruleCheckFailChecker;
	}

	/**
	 * @return the noRuleFoundChecker
	 */
	public CheckerMethod getNoRuleFoundChecker() {
		return noRuleFoundChecker;
	}

	/**
	 * @param noRuleFoundChecker the noRuleFoundChecker to set
	 */
	public void setNoRuleFoundChecker(CheckerMethod noRuleFoundChecker) {
		this.noRuleFoundChecker = noRuleFoundChecker;
	}
}
