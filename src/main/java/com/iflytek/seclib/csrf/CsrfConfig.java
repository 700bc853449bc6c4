/*
 * Holds the filter-wide CSRF switches together with each loaded component configuration, keyed by
 * its configuration file name.
 */
package com.iflytek.seclib.csrf;

import java.util.HashMap;
import java.util.Map;

/**
 * CSRF 过滤器配置信息，包括具体的需要防护的路由信息
 */
public class CsrfConfig {
    /**
     * 标志是否为白名单模式，如果为true，表征未配置的路由都为不需要防护路由，否则都为需要防护路由
     */
    private boolean isWhiteListMode = false;
    /**
     * Adding a second configuration under the same file name replaces the first.
     */
    private Map<String, CsrfCompConfig> compConfigs = new HashMap<String, CsrfCompConfig>();
    private boolean tokenInRespHeader;
    private boolean checkReferer;

    public void addCompConfig(String configFileName, CsrfCompConfig csrfCompConfig) {
        this.compConfigs.put(configFileName, csrfCompConfig);
    }

    public boolean isTokenInRespHeader() {
        return tokenInRespHeader;
    }

    public void setTokenInRespHeader(boolean tokenInRespHeader) {
        this.tokenInRespHeader = tokenInRespHeader;
    }

    public boolean isCheckReferer() {
        return checkReferer;
    }

    public void setCheckReferer(boolean checkReferer) {
        this.checkReferer = checkReferer;
    }

    public Map<String, CsrfCompConfig> getCompConfigs() {
        return this.compConfigs;
    }

    public boolean isWhiteListMode() {
        return isWhiteListMode;
    }

    /**
     * White-list mode can only be switched on; no method here turns it back off.
     */
    public void setWhiteListMode() {
        isWhiteListMode = true;
    }

}
