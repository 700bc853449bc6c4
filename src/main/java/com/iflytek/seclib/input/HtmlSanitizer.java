/*
 * Sanitizes HTML with OWASP policy factories. clean returns only the cleaned text, while sanitize
 * returns a SanitizedResult that also lists what the policy dropped; each one-argument form uses
 * DefaultPolicy.POLICY_DEFINITION. In sanitize, an HtmlChangeReporter sits between the policy and
 * a renderer that writes into a StringBuilder, and its listener appends every discarded tag and
 * attribute group to a shared change log. The rendered text then passes through encodingStr, and
 * the log decides the result's sanitized flag.
 */
package com.iflytek.seclib.input;

import com.iflytek.seclib.common.StringUtil;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.owasp.html.Handler;
import org.owasp.html.HtmlChangeListener;
import org.owasp.html.HtmlChangeReporter;
import org.owasp.html.HtmlStreamRenderer;
import org.owasp.html.PolicyFactory;

/**
 * <b>功能说明: html脱敏方法<br>
 */
public class HtmlSanitizer {

    private static Logger logger = Logger.getLogger(HtmlSanitizer.class);

    /**
     * 使用默认的脱敏配置进行脱敏(脱敏规则见DefaultPolicy)
     * @param html 原始的html内容
     * @return 脱敏后的内容
     */
    public static String clean(String html){
        return clean(html, DefaultPolicy.POLICY_DEFINITION);
    }

    /**
     * 按照自定义的脱敏配置进行脱敏
     * @param html 原始html内容
     * @param pf 自定义的脱敏配置
     * @return 脱敏后的内容
     */
    public static String clean(String html, PolicyFactory pf){
        // This output skips encodingStr, so it can differ from sanitize's cleanHTML wherever that
        // replacement would apply.
        return pf.sanitize(html);
    }

    /**
     * 使用默认的脱敏配置进行脱敏，并返回脱敏的结果
     * @param html 原始html内容
     * @return 脱敏结果
     */
    public static SanitizedResult sanitize(String html){
        return sanitize(html, DefaultPolicy.POLICY_DEFINITION);
    }

    /**
     * Empty marker type, used only as the listener's context argument; it carries no state.
     */
    static class Context {
    }

    /**
     * 使用自定义的脱敏配置进行脱敏，并返回脱敏结果
     * @param html 原始的html内容
     * @param pf 自定义的脱敏配置
     * @return 脱敏结果
     */
    public static SanitizedResult sanitize(String html, PolicyFactory pf){
        // 结果输出流
        StringBuilder cleanHtml = new StringBuilder();
        // 输出到结果流的渲染器
        HtmlStreamRenderer renderer = HtmlStreamRenderer.create(cleanHtml, Handler.DO_NOTHING);

        // 变更listener
        Context testContext = new Context();
        // Final so the anonymous listener can append to it; entries look like "<script> <a onclick
        // style> ", each ending in a space.
        final StringBuilder changeLog = new StringBuilder();
        HtmlChangeListener<Context> listener = new HtmlChangeListener<Context>() {
            @Override
            public void discardedTag(Context context, String elementName) {
                changeLog.append('<').append(elementName).append("> ");
            }
            @Override
            public void discardedAttributes(Context context, String tagName, String... attributeNames) {
                changeLog.append('<').append(tagName);
                for (String attributeName : attributeNames) {
                    changeLog.append(' ').append(attributeName);
                }
                changeLog.append("> ");
            }
        };

        // 组合输出流(带规则)和listener为HtmlChangeReporter
        HtmlChangeReporter<Context> hcr = new HtmlChangeReporter<Context>(renderer, listener, testContext);
        // The policy must be built on the reporter's wrapped renderer rather than on renderer
        // itself, or discarded tags and attributes would never reach the listener; setPolicy must
        // also run before getWrappedPolicy is used below.
        hcr.setPolicy(pf.apply(hcr.getWrappedRenderer()));

        /** 脱敏处理 */
        org.owasp.html.HtmlSanitizer.sanitize(html, hcr.getWrappedPolicy());

        SanitizedResult sanitizeResult = new SanitizedResult();
        sanitizeResult.setCleanHTML(encodingStr(cleanHtml.toString()));
        sanitizeResult.setChangedParts(changeLog.toString());
        // Only discarded tags and attributes reach the log, so the flag is true exactly when the
        // listener fired at least once.
        sanitizeResult.setSanitized(changeLog.length() > 0);

        return sanitizeResult;
    }



    /**
     * 将UTF-8不换行空格替换为普通空格
     */
    public static String encodingStr(String str){
        // Null or blank input is returned unchanged.
        if (StringUtil.isNotBlank(str)) {
            try {
                byte[] space = {-62, -96};
                String UTFSpace = new String(space, "utf-8");
                str = str.replaceAll(UTFSpace, " ");
            } catch (UnsupportedEncodingException e) {
                // Only the String constructor's checked exception lands here, and the string is
                // then returned without the replacement.
                logger.error("字符转码失败！ " + e.getMessage());
            }
        }
        return str;
    }




}
