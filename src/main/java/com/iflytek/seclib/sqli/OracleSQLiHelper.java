/*
 * Escapes text for Oracle quoted literals by doubling each single quote. The LIKE form also
 * prefixes % and _ with a backslash, and those backslashes act as escapes only where the query's
 * LIKE names backslash in an ESCAPE clause.
 */
package com.iflytek.seclib.sqli;

/**
 * <b>功能说明: <br>oracle中sql字符串预防sql注入相关的工具方法<br>
 */
public class OracleSQLiHelper extends BaseSQLiHelper {

    /**
     * 对用于单引号内的字符串进行安全过滤
     * @param dataStr 原始字符串
     * @return 过滤后的字符串
     */
    @Override
    public String encodeStringValue(String dataStr) {
        // Null passes through as null.
        if(dataStr == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<dataStr.length(); i++){
            char c = dataStr.charAt(i);
            sb.append(encodeCharacter(c));
        }
        return sb.toString();
    }

    /**
     * 对用于like关键字后的字符串进行安全过滤
     * @param dataStr 原始字符串
     * @return 过滤后的字符串
     */
    @Override
    public String encodeStringLikeValue(String dataStr) {
        if(dataStr == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<dataStr.length();i++){
            char c = dataStr.charAt(i);
            sb.append(encodeLikeCharacter(c));
        }
        return sb.toString();
    }

    private String encodeCharacter(char c){
        if(c == 0x27){
            return "''";
        }
        // Every other character, including backslash and line breaks, is kept, so O'Hara becomes
        // O''Hara.
        return c+"";
    }

    private String encodeLikeCharacter(char c){
        switch (c){
            case 0x27:
                return "''";
            // The backslash is doubled so that a value's own backslash cannot escape what follows.
            case 0x5C:
                return "\\\\";
            // For example, 50%_a'b becomes 50\%\_a''b.
            case 0x5F:
                return "\\_";
            case 0x25:
                return "\\%";
            default:
                return c+"";
        }
    }
}
