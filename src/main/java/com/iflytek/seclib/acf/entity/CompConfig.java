/*
 * Holds one component's parsed rules, arranged for lookup. Rules for exact paths sit in a map from
 * path to that path's rule list, and rules whose path has a wildcard sit in one list that is
 * scanned in turn. It also carries the source file name, its last-modified time, the time from
 * which AcfConfig may promote it, and the checker instances keyed by short name. Its collections
 * are plain HashMap and ArrayList and take no locks of their own.
 */
package com.iflytek.seclib.acf.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompConfig {

	private String confFileName;

	private long lastModifiedTime;
	/**
	 * AcfConfig.checkStandbyCompConfig reads this value; zero or below keeps a standby from being
	 * promoted.
	 */
	private long effetiveTime;

	/**
	 * When a request path does not contain wildcard '*', it's matching is unique, so we save 
	 * them in a HashMap. However, in common, there are only a few of Rule configurations which 
	 * includes wildcard, so we set wildcardRules as List. The key of Map<> is the path.
	 */
	private Map<String, List<Rule>> hardRules = new HashMap<>();
	private List<Rule> wildcardRules = new ArrayList<>();

	private Object defaultRuleChecker;

	// The key of map is the short name of the checker, the value is the checker instance
	private Map<String, Object> checkerClasses = new HashMap<>();

	/**
	 * @return the lastModifiedTime
	 */
	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	/**
	 * @param lastModifiedTime
	 *            the lastModifiedTime to set
	 */
	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	/**
	 * @return the effetiveTime
	 */
	public long getEffetiveTime() {
		return effetiveTime;
	}

	/**
	 * @param effetiveTime
	 *            the effetiveTime to set
	 */
	public void setEffetiveTime(long effetiveTime) {
		this.effetiveTime = effetiveTime;
	}

	// hard rules
	public List<Rule> getHardRulesByPath(String path) {
		// Returns null, not an empty list, when no rule has exactly this path.
		return hardRules.get(path);
	}

	public void addHardRule(String path, Rule rule) {
		// Rules for the same path keep the order in which they were added. Example: two
		// addHardRule calls with "/a" give one list of size two under "/a".
		if (hardRules.containsKey(path)) {
			hardRules.get(path).add(rule);
		} else {
			List<Rule> ruleList = new ArrayList<>();
			ruleList.add(rule);
			hardRules.put(path, ruleList);
		}
	}

	// wildcard rules
	public List<Rule> getWildcardRules() {
		// Returns the live list, so changes made through it change this config's rules.
		return wildcardRules;
	}

	public void addWildcardRule(Rule rule) {
		wildcardRules.add(rule);
	}

	/**
	 * @return the confFileName
	 */
	public String getConfFileName() {
		return confFileName;
	}

	/**
	 * @param confFileName
	 *            the confFileName to set
	 */
	public void setConfFileName(String confFileName) {
		this.confFileName = confFileName;
	}

	/**
	 * @param shortName the short name of the checker
	 * @param instance the checker instance
	 */
	public void addCheckerClass(String shortName, Object instance) {
		// A second checker under the same short name replaces the first.
		checkerClasses.put(shortName, instance);
	}

	/**
	 * @return the checker class by short name
	 */
	public Object getCheckerClass(String shortName) {
		return checkerClasses.get(shortName);
	}

	/**
	 * @return the checker classes
	 */
	public Map<String, Object> getCheckerClasses() {
		return checkerClasses;
	}

	/**
	 * @return the defaultRuleChecker
	 */
	public Object getDefaultRuleChecker() {
		return defaultRuleChecker;
	}

	/**
	 * @param defaultRuleChecker
	 *            the defaultRuleChecker to set
	 */
	public void setDefaultRuleChecker(Object defaultRuleChecker) {
		this.defaultRuleChecker = defaultRuleChecker;
	}
}
