/*
 * Mutable holder filled by HtmlSanitizer.sanitize: the cleaned HTML, a space-separated log such as
 * "<script> <a onclick> ", and a flag that is true when that log is non-empty; fields stay null or
 * false until set.
 */
package com.iflytek.seclib.input;

/**
 * <b>功能说明: 包括脱敏之后的html, 以及脱敏的位置<br>
 */
public class SanitizedResult {
    private String cleanHTML;
    private String changedParts;
    private boolean isSanitized;

    public String getCleanHTML() {
        return cleanHTML;
    }

    public void setCleanHTML(String cleanHTML) {
        this.cleanHTML = cleanHTML;
    }

    public String getChangedParts() {
        return changedParts;
    }

    public void setChangedParts(String changedParts) {
        this.changedParts = changedParts;
    }

    public boolean isSanitized() {
        return isSanitized;
    }

    public void setSanitized(boolean sanitized) {
        isSanitized = sanitized;
    }
}
