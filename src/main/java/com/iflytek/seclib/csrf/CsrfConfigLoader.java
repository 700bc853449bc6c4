/*
 * Turns a component's CSRF configuration file into a CsrfCompConfig. getConfigFile locates the
 * file, FileUtil reads it as text, and parseConfig reads the protected and not-protected route
 * arrays. parseUri and convertParamStrToMap then turn each entry into a UriPattern. Paths
 * containing a wildcard go to ordered lists, and the others go to maps keyed by path. A malformed
 * parameter pair aborts loading with InvalidConfigException.
 */
package com.iflytek.seclib.csrf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.seclib.common.Constant;
import com.iflytek.seclib.common.FileUtil;
import com.iflytek.seclib.common.InvalidConfigException;
import com.iflytek.seclib.common.entity.UriPattern;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 加载各组件的CSRF防护配置
 *
 */
public class CsrfConfigLoader {
    private static Logger logger = Logger.getLogger(CsrfConfigLoader.class);

    /**
     * 通过组件的配置文件名，加载该配置文件，形成该组件的CSRF防护策略配置
     *
     * @param confFileName 配置文件名
     * @return 该组件的CSRF防护策略配置
     */
    public static CsrfCompConfig loadConfig(String confFileName) {
        File configFile = getConfigFile(confFileName);
        String configStr = FileUtil.loadFile(configFile);
        CsrfCompConfig compConfig = parseConfig(configStr);
        // The stored name is the resolved absolute path, not the name that was passed in.
        compConfig.setConfFileName(configFile.getAbsolutePath());
        return compConfig;
    }

    /**
     * 定位配置文件：先按文件路径查找，不存在时再从classpath中查找
     *
     * @param confFileName 配置文件名
     * @return File  配置文件
     */
    private static File getConfigFile(String confFileName) {
        String absolutePath;
        // A file-system path takes precedence over a classpath resource with the same name.
        if (FileUtil.isFileExist(confFileName)) {
            absolutePath = confFileName;
        } else {
            URL resource = CsrfConfigLoader.class.getClassLoader().getResource(confFileName);
            if (resource == null) {
                RuntimeException ex = new RuntimeException("The configuration file " + confFileName + " cannot be found");
                logger.error(ex.getMessage());
                throw ex;
            }
            // The resource URL is turned into a file path, so it must be a file: URL; File(URI)
            // rejects other schemes such as jar:.
            absolutePath = new File(URI.create(resource.toString())).getPath();
        }
        return new File(absolutePath);
    }

    /**
     * 解析配置文件。抽取其中需要防护和不需要防护的路由。
     *
     * @param configStr CSRF防护配置文件信息
     * @return CSRF过滤器的配置信息
     */
    private static CsrfCompConfig parseConfig(String configStr) {
        CsrfCompConfig compConfig = new CsrfCompConfig();

        // The whole document must be a JSON object; a top-level array fails this cast.
        JSONObject configJSON = (JSONObject) JSONObject.parse(configStr);

        // 获取需要防护的路由
        JSONArray protectedUriArray = configJSON.getJSONArray(CsrfConstant.TAG_PROTECTEDURLS);
        // A missing array counts as zero entries, so either list may be left out of the file.
        int protectedUriCount = (protectedUriArray == null) ? 0 : protectedUriArray.size();
        // 保存到总配置中
        for (int i = 0; i < protectedUriCount; i++) {
            String uri = protectedUriArray.getString(i);
            UriPattern uriPattern = parseUri(uri);
            // The query part was already split off by parseUri, so only the path decides which
            // collection the rule goes to.
            if (uriPattern.hasWildcard()) {
                compConfig.addWildcardProtectedUri(uriPattern);
            } else {
                compConfig.addHardProtectedUri(uriPattern);
            }
        }

        // 获取不需要防护的路由
        JSONArray notProtectedUriArray = configJSON.getJSONArray(CsrfConstant.TAG_NOTPROTECTEDURLS);
        int notProtectedUriCount = (notProtectedUriArray == null) ? 0 : notProtectedUriArray.size();
        // 保存到总配置中
        for (int i = 0; i < notProtectedUriCount; i++) {
            String uri = notProtectedUriArray.getString(i);
            UriPattern uriPattern = parseUri(uri);
            if (uriPattern.hasWildcard()) {
                compConfig.addWildcardNotProtectedUri(uriPattern);
            } else {
                compConfig.addHardNotProtectedUri(uriPattern);
            }
        }

        return compConfig;
    }

    /**
     * 解析URI
     *
     * @param uri 配置文件中的一个URi
     * @return UriPattern 对uri的具体解析
     */
    private static UriPattern parseUri(String uri) {
        // The URI is split at the first query delimiter; a URI without one becomes a path with an
        // empty parameter map.
        int queryStringIdx = uri.indexOf(Constant.URI_QUERY_DELIMITER);
        String path;
        Map<String, String> params;
        if (queryStringIdx < 0) {
            path = uri;
            params = new HashMap<String, String>();
        } else {
            path = uri.substring(0, queryStringIdx);
            String queryString = uri.substring(queryStringIdx + 1);
            params = convertParamStrToMap(queryString);
        }
        return new UriPattern(path, params);
    }

    /**
     * 解析URI中的参数串
     *
     * @param paramStr URI的参数串
     * @return Map  URI中参数名与参数的对应
     */
    private static Map<String, String> convertParamStrToMap(String paramStr) {
        Map<String, String> params = new HashMap<String, String>();
        // String.split takes a regular expression, so PARAMS_DELIMITER is read as a pattern, and
        // trailing empty pairs are dropped.
        String[] paramPairs = paramStr.split(Constant.PARAMS_DELIMITER);

        for (String paramPair : paramPairs) {
            int idx = paramPair.indexOf(Constant.PARAM_VALUE_DELIMITER);
            // Each pair needs a non-empty name before its first value delimiter. An empty query
            // part splits into one empty string and also fails here.
            if (idx <= 0) {
                throw new InvalidConfigException(
                        "The URI in configuration file is invalid, parameter name and value are not paired");
            }
            String paramName = paramPair.substring(0, idx);
            // The value is everything after the first delimiter, so it may be empty or contain
            // further delimiters; a repeated name keeps its last value.
            String paramVaue = paramPair.substring(idx + 1);
            params.put(paramName, paramVaue);
        }

        return params;
    }

}
