/*
 * Reads one JSON access-control file into a CompConfig, and can poll files in the background to
 * swap in newer versions. loadConfig resolves the name as a disk path first and a class-path
 * resource second. It then parses the optional EffectiveTime, DefaultRuleChecker and
 * ShortNameOfRuleChecker entries, and finally turns each rule's Role expression and URIs into Rule
 * objects. Checker instances are created before the rules because ExpressionParser receives the
 * default checker and the short-name map while parsing each role. The reload loop compares file
 * timestamps with the active and standby configs and stores a reloaded file in one or the other,
 * depending on its effective time.
 */
package com.iflytek.seclib.acf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.seclib.acf.entity.AcfConfig;
import com.iflytek.seclib.acf.entity.CompConfig;
import com.iflytek.seclib.acf.entity.Rule;
import com.iflytek.seclib.common.Constant;
import com.iflytek.seclib.common.FileUtil;
import com.iflytek.seclib.common.InvalidConfigException;
import com.iflytek.seclib.common.entity.UriPattern;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class ConfigLoader {
	private static Logger logger = Logger.getLogger(ConfigLoader.class);
	
	/**
	 * The timestamp and absolute path are stored after parsing so the reload loop can compare
	 * later modification times against them. Parse errors leave this method as unchecked
	 * InvalidConfigException.
	 */
	public static CompConfig loadConfig(String confFileName) {
		logger.debug("Start to load configuration file "+confFileName);
		File f = getConfigFile(confFileName);
		String configStr = FileUtil.loadFile(f);
		logger.debug("Read file content done");
		CompConfig compConfig = parseConfig(configStr);
		logger.debug("Parse file content done");
		compConfig.setLastModifiedTime(f.lastModified());
		compConfig.setConfFileName(f.getAbsolutePath());
		logger.debug("Load configuration file "+confFileName+" done");
		return compConfig;
	}

	private static File getConfigFile(String confFileName) {
		String absolutePath = null;
		if(FileUtil.isFileExist(confFileName)){
			absolutePath = confFileName;
		}else{
			// This is the fallback lookup on the class path. The resource URL is turned into a
			// file path, so it must be a file: URI, because File(URI) accepts no other scheme.
			URL resource = ConfigLoader.class.getClassLoader().getResource(confFileName);
			if(resource == null){
				throw new InvalidConfigException("The configuration file "+confFileName+" cannot be found");
			}
			absolutePath = new File(URI.create(resource.toString())).getPath();
		}
		logger.debug("The absolute path of configration file is "+absolutePath);
		return new File(absolutePath);
	}

	private static CompConfig parseConfig(String configStr) {
		CompConfig compConfig = new CompConfig();
		// The top level must be a JSON object. Only Rules is read without a null check, so it is
		// the one key the file must contain.
		JSONObject configJSON = (JSONObject) JSONObject.parse(configStr);
		
		//Parse effective time
		String effectiveTimeStr = configJSON.getString(AcfConstant.TAG_EFFECTIVETIME);
		if(effectiveTimeStr != null){
			logger.debug("Parse EffectiveTime start");
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing. The time is stored in epoch milliseconds, and the reload loop treats 0 as
			// "effective now".
			SimpleDateFormat sdf = new SimpleDateFormat(AcfConstant.FORMAT_EFFECTIVETIME);
			try {
				Date effetiveTime = sdf.parse(effectiveTimeStr);
				compConfig.setEffetiveTime(effetiveTime.getTime());
			} catch (ParseException e) {
				throw new InvalidConfigException("The EffectiveTime in configuration file " + configStr + " is invalid");
			}
			logger.debug("Parse EffectiveTime done");
		}
		
		//Create default RuleCheck instance
		String defaultRuleChecker = configJSON.getString(AcfConstant.TAG_DEFAULTRULECHECKER);
		if(defaultRuleChecker != null){
			logger.debug("Parse DefaultRuleChecker start");
			try {
				// The named class needs an accessible no-argument constructor. Any failure, from
				// lookup through instantiation, is reported as an invalid DefaultRuleChecker.
				Class<?> checkerClass =  Class.forName(defaultRuleChecker);
				compConfig.setDefaultRuleChecker(checkerClass.newInstance());
			}catch (Exception e) {
				throw new InvalidConfigException("The DefaultRuleChecker in configuration file " + configStr + " is invalid");
			}
				
			logger.debug("Parse DefaultRuleChecker done");
		}
		
		//Create RuleChecker shortName class mapping
		JSONObject shortNameJSON = configJSON.getJSONObject(AcfConstant.TAG_SHORTNAMEOFRULECHECKER);
		if(shortNameJSON != null){
			logger.debug("Parse ShortNameOfRuleChecker start");
			Set<String> shortNames = shortNameJSON.keySet();
			try {
				// Each short name gets its own new instance. One bad class name aborts the whole
				// file, not just that entry.
				for(String shortName:shortNames){
					String className = shortNameJSON.getString(shortName);
					Class<?> checkerClass =  Class.forName(className);
					compConfig.addCheckerClass(shortName, checkerClass.newInstance());
				}
			} catch (Exception e) {
				throw new InvalidConfigException("The ShortNameOfRuleChecker in configuration file " + configStr + " is invalid");
			}
			logger.debug("Parse ShortNameOfRuleChecker done");
		}
		
		logger.debug("Parse Rules start");
		JSONArray rulesArray = configJSON.getJSONArray(AcfConstant.TAG_RULES);
		int ruleSize = rulesArray.size();
		logger.debug("Rule count "+ruleSize);
		for(int i = 0 ; i < ruleSize; i++){
			logger.debug("Parse rule #" + i);
			//Get every rule
			JSONObject ruleJSON = rulesArray.getJSONObject(i);
			// Rules are parsed last, after the checkers above are registered on compConfig.
			parseRule(ruleJSON,compConfig);
		}
		logger.debug("Parse Rules done");
		return compConfig;
	}
	
	private static void parseRule(JSONObject ruleJSON, CompConfig compConfig) {
		//Get role tag
		String role = ruleJSON.getString(AcfConstant.TAG_ROLE);
		
		//Get all uri tag
		List<String> uris = new ArrayList<String>();
		Object uriNode = ruleJSON.get(AcfConstant.TAG_URI);
		// URI may be a single string or an array of strings. A missing URI or a value of any other
		// type rejects the file.
		if(uriNode instanceof String){
			uris.add(String.valueOf(uriNode));
		}else if(uriNode instanceof JSONArray){
			JSONArray uriArray = (JSONArray)uriNode;
			for(int i = 0; i < uriArray.size(); i++){
				uris.add(uriArray.getString(i));
			}
		}else{
			throw new InvalidConfigException("The URI of rule in configuration file is invalid");
		}
		for(String uri:uris){
			//Get URL and parameters
			int queryStringIdx = uri.indexOf(Constant.URI_QUERY_DELIMITER);
			// A URI that starts with the query delimiter has no path part, so it is refused.
			if(queryStringIdx == 0){
				throw new InvalidConfigException("The URI of rule in configuration file is invalid");
			}
			Rule rule = new Rule();
			rule.setActions(role);
			
			//Create expression
			rule.setCheckerMethod(ExpressionParser.parseExpression(role,compConfig.getDefaultRuleChecker(),
																	   compConfig.getCheckerClasses()));
			
			//Create URI pattern
			String path;
			Map<String,String> params;
			// Without a query part, the pattern carries an empty parameter map. Otherwise the text
			// after the first delimiter becomes required name-value pairs.
			if(queryStringIdx < 0){
				path = uri;
				params = new HashMap<String, String>();
			}else{
				path = uri.substring(0,queryStringIdx);
				params = convertParamStrToMap(uri.substring(queryStringIdx+1));
			}
			rule.setUriPattern(new UriPattern(path, params));
			
			//Add rule to compConfig
			if(path.indexOf(Constant.WILDCARD)<0){
				compConfig.addHardRule(path, rule);
			}else{
				compConfig.addWildcardRule(rule);
			}
		}
	}

	private static Map<String,String> convertParamStrToMap(String paramStr){
		Map<String,String> params = new HashMap<String,String>();
		// Each pair needs a non-empty name before its first value delimiter. The value may be
		// empty or may contain more delimiters, and a repeated name keeps its last value. A URI
		// that ends right after the query delimiter yields one empty pair and is rejected.
		for(String paramPair : paramStr.split(Constant.PARAMS_DELIMITER)){
			int idx = paramPair.indexOf(Constant.PARAM_VALUE_DELIMITER);
			if(idx <= 0){
				throw new InvalidConfigException("The URI of rule in configuration file is invalid, the parameter name and value should be paired");
			}
			String paramName = paramPair.substring(0, idx);
			String paramVaue = paramPair.substring(idx+1);
			params.put(paramName, paramVaue);
		}
		return params;
	}
	
	/**
	 * Loops on a single-thread executor until it is shut down; the Thread object is used only as a
	 * Runnable.
	 */
	public static ExecutorService reloadConfigFiles(final AcfConfig config,final String[] confFileNames,final int reloadInterval){
		// One worker thread runs the whole loop. shutdownNow on the returned service interrupts
		// the sleep, and that is the only way the loop ends.
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		executorService.execute(new Thread(){
			public void run(){
				while(true){
					try {
						for(String confFileName:confFileNames){
							// Every listed name must already have an active config, because the
							// file path and the baseline timestamp are read from it.
							CompConfig compConfig = config.getCompConfigByName(confFileName);
							//Check file change status
							long lastModifiedTime = FileUtil.getLastModifiedTime(compConfig.getConfFileName());
							CompConfig standbyCompConfig = config.getStandbyCompConfigByName(confFileName);
							// A file is reloaded only when it is newer than the active config and
							// newer than any standby. Example: with the active config stamped 100
							// and the standby 200, a file stamped 200 is skipped and one stamped
							// 250 is reloaded.
							if(lastModifiedTime  > compConfig.getLastModifiedTime() && 
							  (standbyCompConfig == null || lastModifiedTime > standbyCompConfig.getLastModifiedTime())){
								CompConfig reloadedCompConfig;
								try {
									reloadedCompConfig = loadConfig(confFileName);
								} catch (RuntimeException e) {
									// The file in force stays, and the file is read again next pass.
									logger.error("Reload configuration file " + confFileName + " failed", e);
									continue;
								}
								//Check it the config is effective or not
								long effetiveTime = reloadedCompConfig.getEffetiveTime();
								// An effective time of zero, or one already past, makes the new
								// config active at once. A future time stores it as the standby
								// for this name.
								if( !(effetiveTime == 0 || effetiveTime <= System.currentTimeMillis()) ){
									//The config is not effective
									logger.debug("Reloaded configuration file " + confFileName + " and it will take effect later");
									config.setStandByCompConfig(confFileName, reloadedCompConfig);
								}else{
									//The comp config is effective now
									config.setCompConfig(confFileName, reloadedCompConfig);
									// Activation also clears any standby held for this name.
									config.removeStandbyCompConfigByName(confFileName);
									logger.debug("Reloaded configuration file " + confFileName + " and it takes effect right now");
								}
							}
						}
						// reloadInterval is in milliseconds; an interrupt, from shutdownNow, ends the loop.
						sleep(reloadInterval);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		return executorService;
	}
}
