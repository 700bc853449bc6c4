/*
 * Holds one configured route (a path that may contain one wildcard, plus required parameter
 * values) and decides whether a request matches it. isMatch needs both isPathMatch and
 * isParamsMatch to pass. The parameter check reads each configured name through
 * getParamValueInReq, which can walk into JSON-valued request parameters by dotted names and
 * bracketed indexes. A path with more than one wildcard is rejected during matching, not at
 * construction, by throwing InvalidConfigException.
 */
package com.iflytek.seclib.common.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.seclib.common.Constant;
import com.iflytek.seclib.common.InvalidConfigException;
import com.iflytek.seclib.common.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 表征UI接口的URL及参数
 *
 */
public class UriPattern {
    private static Logger logger = Logger.getLogger(UriPattern.class);

    private String path;

    /**
     * Maps each configured parameter name to its expected value; the constructor and the setter
     * replace this default map, and a null or empty map lets any request parameters match.
     */
    private Map<String, String> params = new HashMap<String, String>();

    public UriPattern(String path, Map<String, String> params) {
        this.path = path;
        this.params = params;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }


    /**
     * Only the path is searched, so a wildcard inside a parameter value does not count.
     */
    public boolean hasWildcard() {
        if (this.path.indexOf(Constant.WILDCARD) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 配置公开路由与请求路由的匹配，匹配某路由需要满足以下两个条件：
     * <li>配置路由与请求路由匹配</li>
     * <li>配置参数与请求参数匹配</li>
     *
     * @param path   请求路由
     * @param params 请求参数
     * @return boolean 是否公开
     */
    public boolean isMatch(String path, Map<String, String[]> params) {
        // The path is tested first, so request JSON is parsed only for routes whose path already
        // matches.
        if (this.isPathMatch(path) && this.isParamsMatch(params)) {
            return true;
        }
        return false;
    }

    /**
     * 路由匹配, 需要满足以下条件之一：
     * <li>配置路由与请求路由相同</li>
     * <li>配置路由为 * </li>
     * <li>配置路由部分匹配且*号在路由首部,以*号右边部分匹配末尾</li>
     * <li>配置路由部分匹配且*号在路由尾部,以*号左边部分匹配开头</li>
     * <li>配置路由以*号为中间部分匹配了首尾</li>
     *
     * @param reqPath 请求URI
     * @return boolean 是否匹配
     */
    private boolean isPathMatch(String reqPath) {
        logger.debug("##configPath===" + this.path + "======reqPath====" + reqPath);
        // An identical request path returns before the wildcard count is checked, so it never
        // raises the multiple-wildcard error.
        if (this.path.equals(reqPath)) {
            return true;
        }
        if (this.path.equals(String.valueOf(Constant.WILDCARD))) {
            return true;
        }

        int idx = this.path.indexOf(Constant.WILDCARD);
        if (idx < 0) {
            return false;
        }

        int lastIdx = this.path.lastIndexOf(Constant.WILDCARD);
        // More than one wildcard is a configuration error raised at match time, and it propagates
        // out of isMatch to the caller.
        if (idx != lastIdx) {
            logger.error("Load configuration file failed, URI of rule is invalid. Only support one wildcard in URI");
            throw new InvalidConfigException("The URI of rule in configuration file is invalid");
        }

        // *号在路由首部
        if (idx == 0) {
            // Example: the configured "*.do" gives the suffix ".do", so "/a/b.do" matches.
            if (reqPath.endsWith(this.path.substring(idx + 1))) {
                return true;
            }
        }

        // *号在路由尾部
        if (idx == this.path.length() - 1) {
            if (reqPath.startsWith(this.path.substring(0, this.path.length() - 1))) {
                return true;
            }
        }

        // 配置路由以*号为中间部分
        if (reqPath.length() >= this.path.length() - 1 && reqPath.startsWith(this.path.substring(0, idx))
                && reqPath.endsWith(this.path.substring(idx + 1))) {
            // This is reached when the prefix and suffix around the wildcard both match. The
            // length test keeps them from overlapping: "/a*a" needs at least 3 characters, so it
            // rejects "/a" even though "/a" starts with "/a" and ends with "a".
            return true;
        }
        return false;
    }

    /**
     * 参数匹配, 以下条件均为匹配：
     * <li>公开路由没有配置参数</li>
     * <li>公开路由配置参数为准出现，请求出现该参数</li>
     * <li>公开路由配置参数为准不出现，请求未出现该参数</li>
     * <li>公开路由配置参数与请求参数相等</li>
     * <li>公开路由配置参数，请求中包含所有配置参数</li>
     *
     * @param reqParams 请求参数
     * @return boolean 请求参数与配置是否匹配
     */
    public boolean isParamsMatch(Map<String, String[]> reqParams) {
        if (this.params == null || this.params.isEmpty()) {
            return true;
        }
        if(reqParams == null) {
            // A null request map is treated as empty, so only absent-marker rules can pass.
            reqParams = new HashMap<String, String[]>();
        }
        boolean paramsMatched = true;
        Set<String> ruleParamNames = this.params.keySet();
        for (String paramName : ruleParamNames) {
            String paramValueInConfig = this.params.get(paramName);
            String paramValueInReq = getParamValueInReq(paramName, reqParams);
            // There are three accepted cases: the present marker with any request value, the
            // absent marker with no value, or any other configured string equal to the extracted
            // value. Values are compared as text, so an extracted JSON number 5 equals a
            // configured "5".
            boolean matched = (Constant.PARAM_VALUE_PRESENT.equals(paramValueInConfig) && paramValueInReq != null)
                    || Constant.PARAM_VALUE_ABSENT.equals(paramValueInConfig) && paramValueInReq == null
                    || (!Constant.PARAM_VALUE_PRESENT.equals(paramValueInConfig) &&
                    !Constant.PARAM_VALUE_ABSENT.equals(paramValueInConfig) &&
                    paramValueInConfig.equals(paramValueInReq));
            // Every configured parameter must match, and the first mismatch ends the loop.
            if (!matched) {
                paramsMatched = false;
                break;
            }
        }
        return paramsMatched;
    }

    /**
     * 从请求参数中获取相应命名的值，如果该参数为JSON，则提取相应属性值
     * JSON形式的参数可以是一层或多层，层与层之间通过.号分隔，例如parameterName.weather.city
     *
     * @param paramName 配置中的参数名
     * @param reqParams 请求参数
     * @return 请求中对应的参数值，不存在或解析失败时返回null
     */
    private String getParamValueInReq(String paramName, Map<String, String[]> reqParams) {
        // The list is used as the positions of '.' in paramName. The part before the first dot is
        // the request parameter and the rest are JSON attribute names, e.g.
        // "data[1].city.codes[0]" gives the parameter "data[1]" and the attributes "city" and
        // "codes[0]".
        List<Integer> dotIndexes = StringUtil.findChar(paramName, '.');
        String[] attributes = new String[dotIndexes.size()];
        String realParamName = null;
        if (dotIndexes.size() != 0) {
            realParamName = paramName.substring(0, dotIndexes.get(0));
            int i = 0;
            for (i = 0; i < dotIndexes.size() - 1; i++) {
                attributes[i] = paramName.substring(dotIndexes.get(i) + 1, dotIndexes.get(i + 1));
            }
            attributes[i] = paramName.substring(dotIndexes.get(i) + 1);
        } else {
            realParamName = paramName;
        }

        int arrayIndex = -1;
        int leftP = realParamName.indexOf('[');
        // A '[' after the first character marks an array index whose digits run up to the last
        // character, e.g. "data[1]" becomes the name "data" with index 1.
        if (leftP > 0) {
            arrayIndex = Integer.parseInt(realParamName.substring(leftP + 1, realParamName.length() - 1));
            realParamName = realParamName.substring(0, leftP);
        }

        if (!reqParams.containsKey(realParamName)) {
            return null;
        }

        // When a request parameter is repeated, only its first value is used.
        String paramValueInReq = reqParams.get(realParamName)[0];

        try {
            // A plain name with no index and no attributes returns the raw value without JSON
            // parsing.
            if (arrayIndex < 0 && attributes.length <= 0) {
                return paramValueInReq;
            }

            Object tempJSON = JSONObject.parse(paramValueInReq);
            // A top-level index needs the parsed value to be a JSON array; anything else yields
            // null.
            if (arrayIndex >= 0) {
                if (tempJSON instanceof JSONArray) {
                    tempJSON = ((JSONArray) tempJSON).get(arrayIndex);
                } else {
                    return null;
                }
            }
            // Each step casts to JSONObject or JSONArray. A type mismatch, a missing attribute
            // (null at the next step) or an out-of-range index throws, and the catch below turns
            // that into null.
            for (String attribute : attributes) {
                int tempIdx = attribute.indexOf("[");
                if (tempIdx > 0) {
                    // 属性为数组
                    String realAttrName = attribute.substring(0, tempIdx);
                    tempJSON = ((JSONObject) tempJSON).get(realAttrName);
                    arrayIndex = Integer.parseInt(attribute.substring(tempIdx + 1, attribute.length() - 1));
                    tempJSON = ((JSONArray) tempJSON).get(arrayIndex);
                } else {
                    // 属性为单值，对象
                    tempJSON = ((JSONObject) tempJSON).get(attribute);
                }
            }
            return tempJSON.toString();
        } catch (Exception e) {
            logger.error("Get value of " + paramName + " from request parameter failed", e);
            return null;
        }
    }
}
