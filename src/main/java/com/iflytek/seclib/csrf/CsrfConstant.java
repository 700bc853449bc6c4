/*
 * Holds the shared names for filter init parameters, configuration-file keys, the token name, HTTP
 * headers and the GET method.
 */
package com.iflytek.seclib.csrf;

/**
 * CSRF防护过滤器的相关常量
 *
 */
public class CsrfConstant {
    /**
     * 启动类中配置文件相关的变量名
     */
    // 配置文件的默认路径名
    public static final String FILTERCONF_DEFAULTCONFIGFILE = "config/csrf.json";
    // 配置文件的相关变量名
    public static final String FILTERCONF_CONFIGFILES = "ConfigFile";
    // 配置文件之间的分隔符
    public static final String FILTERCONF_CONFIGFILESEP = ",";

    /**
     * 配置文件的相关常量
     */
    // 需要做CSRF防护路由标签
    public static final String TAG_PROTECTEDURLS = "ProtectedURLs";
    // 不需要做CSRF防护路由标签
    public static final String TAG_NOTPROTECTEDURLS = "NotProtectedURLs";
    // 需要将CSRF_TOKEN作为响应头的标签
    public static final String TAG_TOKENINRESPHEADER = "TokenInRespHeader";
    // 需要检查referer是否合法的标签
    public static final String TAG_CHECKREFERER = "CheckReferer";
    // 需要将CSRF_TOKEN存入session的标签
    public static final String TAG_TOKENINSESSION = "TokenInSession";

    /**
     * 常见常量
     */
    // CSRF Token 名称
    public static final String CSRFTOKEN = "IFLYTEK_CSRFTOKEN";

    /**
     * HTTP包头
     */
    public static final String HEADER_REFERER = "Referer";
    public static final String HEADER_HOST = "Host";
    public static final String HEADER_X_FORWARDED_HOST = "X-Forwarded-Host";

    /**
     * Switch values are compared with a case-sensitive equals, so only the exact "on" enables a
     * feature; any other value, including a missing parameter, leaves it off.
     */
    public static final String VALUE_ON = "on";
    public static final String VALUE_OFF = "off";

    /**
     * HTTP方法
     */
    public static final String HTTP_GET = "GET";
}
