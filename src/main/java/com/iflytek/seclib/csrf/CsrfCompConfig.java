package com.iflytek.seclib.csrf;

import com.iflytek.seclib.common.entity.UriPattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表征一个组件的CSRF防护配置，包括需要防护的URL和不需要防护的URL
 *
 */
public class CsrfCompConfig {
    private String confFileName;
    /**
     * Exact paths are keyed by path for direct lookup. A second rule with the same path goes to the
     * wildcard list, where isMatch compares the path exactly, so both rules count.
     */
    private Map<String, UriPattern> hardProtectedUris = new HashMap<String, UriPattern>();
    /**
     * Wildcard patterns, and further rules for an exact path, are kept in configuration-file order.
     */
    private List<UriPattern> wildcardProtectedUris = new ArrayList<UriPattern>();
    private Map<String, UriPattern> hardNotProtectedUris = new HashMap<String, UriPattern>();
    private List<UriPattern> wildcardNotProtectedUris = new ArrayList<UriPattern>();

    public String getConfFileName() {
        return confFileName;
    }

    public void setConfFileName(String confFileName) {
        this.confFileName = confFileName;
    }

    public void addHardProtectedUri(UriPattern uriPattern) {
        if (this.hardProtectedUris.putIfAbsent(uriPattern.getPath(), uriPattern) != null) {
            this.wildcardProtectedUris.add(uriPattern);
        }
    }

    public void addWildcardProtectedUri(UriPattern uriPattern) {
        this.wildcardProtectedUris.add(uriPattern);
    }

    public void addHardNotProtectedUri(UriPattern uriPattern) {
        if (this.hardNotProtectedUris.putIfAbsent(uriPattern.getPath(), uriPattern) != null) {
            this.wildcardNotProtectedUris.add(uriPattern);
        }
    }

    public void addWildcardNotProtectedUri(UriPattern uriPattern) {
        this.wildcardNotProtectedUris.add(uriPattern);
    }

    public Map<String, UriPattern> getHardProtectedUris() {
        return this.hardProtectedUris;
    }

    public List<UriPattern> getWildcardProtectedUris() {
        return this.wildcardProtectedUris;
    }

    public Map<String, UriPattern> getHardNotProtectedUris() {
        return this.hardNotProtectedUris;
    }

    public List<UriPattern> getWildcardNotProtectedUris() {
        return this.wildcardNotProtectedUris;
    }
}
