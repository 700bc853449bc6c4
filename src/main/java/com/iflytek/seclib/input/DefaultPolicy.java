/*
 * Holds one shared HTML sanitizing policy, built by chaining the OWASP library's prebuilt element
 * groups.
 */
package com.iflytek.seclib.input;

import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

/**
 * <b>功能说明: 默认的html脱敏规则<br>
 * 允许格式、块、链接、图片、样式和表格元素；脚本和事件属性等均被去除
 */
public class DefaultPolicy {

    /**
     * Each and() returns a factory that allows the union of both groups.
     */
    public static final PolicyFactory POLICY_DEFINITION = Sanitizers.FORMATTING
            .and(Sanitizers.BLOCKS)
            .and(Sanitizers.LINKS)
            .and(Sanitizers.IMAGES)
            .and(Sanitizers.STYLES)
            .and(Sanitizers.TABLES);
}
