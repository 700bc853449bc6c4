/*
 * Escapes text for MySQL quoted string literals one character at a time, with one form for
 * ordinary values and one for LIKE patterns. Each char is looked up in a static map: a hit returns
 * the mapped text, a surrogate half passes through, and anything else gets a backslash. The two
 * maps differ only for % and _, which the LIKE form escapes so they match literally.
 */
package com.iflytek.seclib.sqli;

import java.util.HashMap;
import java.util.Map;

/**
 * <b>功能说明: <br>mysql中sql字符串预防sql注入相关的工具方法
 */
public class MySQLSQLiHelper extends BaseSQLiHelper{

    /**
     * mysql中字符串编码(用单引号包围)
     */
    private static Map<Character,String> stringValueEncodingMap = new HashMap<Character, String>();

    /**
     * mysql中like用字符串字段的编码
     */
    private static Map<Character,String> likeValueEncodingMap = new HashMap<Character, String>();

    static{
        // Characters with a MySQL escape form map to it; any other character but a surrogate half
        // gets a backslash prefix in encodeCharacter, which MySQL drops before non-special
        // characters.
        stringValueEncodingMap.put(new Character((char)0)  ,"\\0");
        stringValueEncodingMap.put(new Character((char)8)  ,"\\b");
        stringValueEncodingMap.put(new Character((char)9)  ,"\\t");
        stringValueEncodingMap.put(new Character((char)10) ,"\\n");
        stringValueEncodingMap.put(new Character((char)13) ,"\\r");
        stringValueEncodingMap.put(new Character((char)26) ,"\\Z");
        stringValueEncodingMap.put(new Character((char)34) ,"\\\"");
        stringValueEncodingMap.put(new Character((char)39) ,"\\'");
        stringValueEncodingMap.put(new Character((char)92) ,"\\\\");
        // % and _ map to themselves here because, outside a pattern, MySQL keeps the backslash in
        // \% and \_, which would add a stray backslash to the value.
        stringValueEncodingMap.put(new Character((char)37) ,"%");
        stringValueEncodingMap.put(new Character((char)95) ,"_");
        // These letters map to themselves because a backslash before them forms an escape such as
        // \n for newline, which would change the value.
        stringValueEncodingMap.put(new Character('0') ,"0");
        stringValueEncodingMap.put(new Character('b') ,"b");
        stringValueEncodingMap.put(new Character('t') ,"t");
        stringValueEncodingMap.put(new Character('n') ,"n");
        stringValueEncodingMap.put(new Character('r') ,"r");
        stringValueEncodingMap.put(new Character('Z') ,"Z");

        likeValueEncodingMap.put(new Character((char)0)   ,"\\0");
        likeValueEncodingMap.put(new Character((char)8)   ,"\\b");
        likeValueEncodingMap.put(new Character((char)9)   ,"\\t");
        likeValueEncodingMap.put(new Character((char)10)  ,"\\n");
        likeValueEncodingMap.put(new Character((char)13)  ,"\\r");
        likeValueEncodingMap.put(new Character((char)26)  ,"\\Z");
        likeValueEncodingMap.put(new Character((char)34)  ,"\\\"");
        likeValueEncodingMap.put(new Character((char)39)  ,"\\'");
        likeValueEncodingMap.put(new Character((char)92)  ,"\\\\");
        // Here % and _ are escaped so a LIKE pattern matches them literally instead of treating
        // them as wildcards.
        likeValueEncodingMap.put(new Character((char)37)  ,"\\%");
        likeValueEncodingMap.put(new Character((char)95)  ,"\\_");
        likeValueEncodingMap.put(new Character('0')  ,"0");
        likeValueEncodingMap.put(new Character('b')  ,"b");
        likeValueEncodingMap.put(new Character('t')  ,"t");
        likeValueEncodingMap.put(new Character('n')  ,"n");
        likeValueEncodingMap.put(new Character('r')  ,"r");
        likeValueEncodingMap.put(new Character('Z')  ,"Z");
    }

    /**
     * 对用于单引号内的字符串进行安全过滤
     * @param dataStr 原始字符串
     * @return 过滤后的字符串
     */
    @Override
    public String encodeStringValue(String dataStr){
        // Null passes through as null rather than becoming an empty string.
        if(dataStr == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < dataStr.length(); i++){
            char c = dataStr.charAt(i);
            // Works per UTF-16 char, so a'1 becomes \a\'\1: a and 1 get the default prefix, and
            // the quote uses its mapped escape.
            sb.append(encodeCharacter(c));
        }
        return sb.toString();
    }

    private String encodeCharacter(char ch){
        // The lookup autoboxes the char, and a mapped entry takes precedence over both the
        // surrogate check and the default prefix.
        String encoded = stringValueEncodingMap.get(ch);
        if(encoded != null){
            return encoded;
        }
        // Both halves of a character outside the basic plane stay together, without a prefix.
        if(Character.isSurrogate(ch)){
            return ch+"";
        }
        return "\\"+ch;
    }


    @Override
    public String encodeStringLikeValue(String dataStr){
        if(dataStr == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < dataStr.length(); i++){
            char c = dataStr.charAt(i);
            // For example, 50%_x becomes \50\%\_\x, because 0 maps to itself, % and _ get escaped,
            // and 5 and x get the default prefix.
            sb.append(encodeLikeCharacter(c));
        }
        return sb.toString();
    }

    private String encodeLikeCharacter(char ch){
        String encoded = likeValueEncodingMap.get(ch);
        if(encoded != null){
            return encoded;
        }
        if(Character.isSurrogate(ch)){
            return ch+"";
        }
        return "\\"+ch;
    }



}
