/*
 * Validates or escapes fragments that a caller splices into SQL text: numbers, ORDER BY lists,
 * column lists and quoted string lists. Each string-taking method rejects null or blank input,
 * splits on commas and hands the pieces to its array overload. That overload checks each piece
 * with a private predicate and rejoins accepted pieces with commas, throwing SQLException on the
 * first rejected one. String lists are the exception: they are not checked but escaped through the
 * subclass's encodeStringValue and wrapped in single quotes. The predicates log why a piece failed
 * before returning false.
 */
package com.iflytek.seclib.sqli;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * <b>功能说明: <br>SQLHelper基类
 */
public abstract class BaseSQLiHelper {
    private static Logger logger = Logger.getLogger(BaseSQLiHelper.class);

    /**
     * Separator characters used to split and rejoin list input and to parse column, alias and
     * ORDER BY pieces.
     */
    protected final char C_DOT = '.';
    protected final char C_SINGLE_QUOTE = '\'';
    protected final char C_DOUBLE_QUOTE = '"';
    protected final char C_COMMA = ',';
    protected final char C_BLANK = ' ';

    /**
     * 对用于单引号内的字符串进行安全过滤
     * @param dataStr 原始字符串
     * @return 过滤后的字符串
     */
    public abstract String encodeStringValue(String dataStr);

    /**
     * 对用于like关键字后的字符串进行安全过滤
     * @param dataStr 原始字符串
     * @return 过滤后的字符串
     */
    public abstract String encodeStringLikeValue(String dataStr);

    /**
     * 验证传入的字符串是否为数字(整数或小数)
     * @param dataStr 原始字符串
     * @return 是合法数字则返回此字符串
     * @throws SQLException 包含非法字符(非数字)抛出异常
     */
    public String validateNumericValue(String dataStr) throws SQLException{
        // isValidNumeric trims before matching, but the untrimmed input is returned, so " 12 "
        // comes back as " 12 "; null fails and throws with "null" in the message.
        if(isValidNumeric(dataStr)){
            return dataStr;
        }else{
            throw new SQLException("The string "+dataStr+" is not a valid number");
        }
    }

    /**
     * 验证order by clause是否符合要求
     * @param orderByStr order by clause
     * @return 验证后的字符串
     * @throws SQLException order by clause字符串不符合要求，则抛出异常
     */
    public String validateOrderBy(String orderByStr) throws SQLException{
        if(orderByStr == null || "".equals(orderByStr.trim())){
            throw new SQLException("The string "+orderByStr+" is not valid order by clause since it is null or empty");
        }
        // split drops trailing empty pieces, so "a,b," is accepted as a,b while "a,,b" fails on
        // its empty middle piece; "," passes the blank check but splits to an empty array, which
        // the array overload rejects.
        String orderByArray[] = orderByStr.split(String.valueOf(C_COMMA));
        return validateOrderBy(orderByArray);
    }

    /**
     * 验证order by clause字符串数组是否符合要求
     * @param orderByArr order by clause字符串数组
     * @return 验证后的order by clause字符串
     * @throws SQLException order by clause字符串数组不符合要求，抛出异常
     */
    public String validateOrderBy(String[] orderByArr) throws SQLException{
        if(orderByArr == null || orderByArr.length == 0){
            throw new SQLException("The array is not valid order by clause array since it is null or empty");
        }
        StringBuilder orderBys = new StringBuilder();
        for(String orderBy:orderByArr){
            // Each piece is appended untrimmed, so "a, b desc" comes back exactly as given.
            if(isValidOrderBy(orderBy)){
                orderBys.append(orderBy).append(C_COMMA);
            }else{
                throw new SQLException("The format of order by clause "+orderBy+" is invalid");
            }
        }
        // Removes the final comma; the array is non-empty and every pass either appends or throws,
        // so there is always a comma to remove.
        orderBys.deleteCharAt(orderBys.length()-1);
        return orderBys.toString();
    }

    /**
     * 验证列名形式字符串是否符合要求
     * @param columnsStr 字符串格式的列名串
     * @return 验证后的列串
     * @throws SQLException 如果验证失败，抛出异常
     */
    public String validateColumnList(String columnsStr) throws SQLException {
        if (columnsStr == null || "".equals(columnsStr.trim()))
            throw new SQLException("The string " + columnsStr + " is invalid since it is null or empty");
        // Same splitting rules as validateOrderBy: trailing commas vanish and empty middle pieces
        // fail.
        String[] columns = columnsStr.split(String.valueOf(C_COMMA));
        return validateColumnList(columns);
    }

    /**
     * 验证列名形式字符串数组是否符合要求
     * @param columnArr 字符串数组格式的列名串
     * @return 验证后的列串
     * @throws SQLException 如果验证失败，抛出异常
     */
    public String validateColumnList(String[] columnArr) throws SQLException {
        if (columnArr == null || columnArr.length == 0)
            throw new SQLException("The array is not valid column array since it is null or empty");
        StringBuffer validatedColumns = new StringBuffer();
        for (String column : columnArr) {
            // Accepts a column with an optional alias, such as "u.name AS n" or "*"; the piece is
            // appended as given.
            if (isValidSelectColumn(column)) {
                validatedColumns.append(column).append(C_COMMA);
            } else {
                throw new SQLException("The column name " + column + " is invalid");
            }
        }
        validatedColumns.deleteCharAt(validatedColumns.length() - 1);
        return validatedColumns.toString();
    }

    /**
     * 验证数值形式字符串串是否合要求
     * @param numericValueList 字符串格式数值串
     * @return 验证后的数值串
     * @throws SQLException 如果验证失败，则抛出异常
     */
    public String validateNumericList(String numericValueList) throws SQLException {
        if (numericValueList == null || "".equals(numericValueList.trim()))
            throw new SQLException("The string is not valid number since it is null or empty string");
        // A piece such as " 3" passes because the check trims, but it keeps its spaces in the
        // result.
        String[] numericValueArr = numericValueList.split(String.valueOf(C_COMMA));
        return validateNumericList(numericValueArr);
    }

    /**
     * 验证数值字符串串是否合要求
     * @param numericValueArr 字符串数组格式数值串
     * @return 验证后的数值串
     * @throws SQLException 如果验证失败，则抛出异常
     */
    public String validateNumericList(String[] numericValueArr) throws SQLException{
        if(numericValueArr == null || numericValueArr.length == 0){
            throw new SQLException("The array is not valid number array since it is null or empty ");
        }
        StringBuffer validatedNumberic = new StringBuffer();
        for(String num : numericValueArr){
            if(isValidNumeric(num)){
                validatedNumberic.append(num).append(C_COMMA);
            }else{
                throw new SQLException("The string "+num+" is not a number");
            }
        }
        validatedNumberic.deleteCharAt(validatedNumberic.length() - 1);
        return validatedNumberic.toString();
    }

    /**
     * 验证并编码字符串形式字符串串
     * @param stringValuesStr 字符串形式字符串串
     * @return 编码后的字符串串
     * @throws SQLException  如果验证失败，则抛出异常
     */
    public String validateStringList(String stringValuesStr) throws SQLException{
        if(stringValuesStr == null || "".equals(stringValuesStr.trim())){
            throw new SQLException("The string "+stringValuesStr+
                    "is not valid string value list since it is null or empty ");
        }
        String[] stringValueArr = stringValuesStr.split(String.valueOf(C_COMMA));
        return validateStringList(stringValueArr);
    }

    /**
     * 验证并编码字符串数组形式字符串串
     * @param stringValueArr 字符串数组形式字符串串
     * @return 编码后的字符串串
     * @throws SQLException 如果验证失败，则抛出异常
     */
    public String validateStringList(String[] stringValueArr) throws SQLException{
        if(stringValueArr == null || stringValueArr.length == 0){
            throw new SQLException("The array is not valid string value array since it is null or empty ");
        }
        StringBuilder result = new StringBuilder();
        for(String stringValue:stringValueArr){
            // Unlike the other lists, each value is trimmed and escaped instead of validated, so
            // an empty middle piece from "a,,b" becomes '' rather than failing; the escaping rules
            // come from the subclass.
            result.append(C_SINGLE_QUOTE).append(encodeStringValue(stringValue.trim())).append(C_SINGLE_QUOTE).append(C_COMMA);
        }
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }

    /**
     * ASCII letters, digits and underscore, at least one character; all-digit names like "123"
     * also match.
     */
    private  static Pattern identifierPattern = Pattern.compile("^[0-9a-zA-Z_]+$");

    /**
     * 验证字符串是否是字母、下划线、数字组合的字符串
     * @param str 原字符串
     * @return 符合要求，则返回true，否则false
     */
    private  boolean isValidIdentifier(String str){
        if(str == null){
            return false;
        }
        // Trimming lets "t .c" pass as table t and column c.
        str = str.trim();
        Matcher columnMatcher =identifierPattern.matcher(str);
        if(columnMatcher.matches()){
            return true;
        }else{
            logger.error("The string " + str + " is not a valid identifier");
            return false;
        }
    }

    /**
     * 验证column字符串是否合理
     * @param columnStr column字符串
     * @return 基本是否合理，基本符合返回true，否则返回false
     */
    private boolean isValidColumn(String columnStr){
        if(columnStr == null || "".equals(columnStr.trim())){
            return false;
        }
        String columnName;
        int dotIdx = columnStr.indexOf(C_DOT);
        // A table name is split off only at the first dot, and only if that dot is not the first
        // character: "a.b.c" leaves column "b.c", which fails, and ".c" fails as a whole.
        if(dotIdx > 0){
            String tableName = columnStr.substring(0,dotIdx);
            if(!isValidIdentifier(tableName)){
                return false;
            }
            columnName = columnStr.substring(dotIdx+1);
        }else{
            columnName = columnStr;
        }
        // The wildcard is allowed only as the column part, as in "*" or "t.*"; "*.c" fails on the
        // table name.
        if("*".equals(columnName)){
            return true;
        }
        return isValidIdentifier(columnName);
    }

    /**
     * 验证select语句中的一个字段名字符串是否合理
     * @param column 字符串的column字符串
     * @return 如果合理返回true，否则返回false
     */
    private boolean isValidSelectColumn(String column){
        if(column == null || "".equals(column.trim())){
            return false;
        }
        String temp = column.trim();
        String columnPart = null,aliasPart = null;
        // Splits at the first space, and the rest is the alias minus a leading case-insensitive
        // "as ". So "name as n" gives alias n, "name as" keeps "as" as the alias and passes, and
        // "a b c" gives alias "b c", which fails.
        int blankIdx = temp.indexOf(C_BLANK);
        if(blankIdx<0){
            columnPart = temp;
        }else{
            columnPart = temp.substring(0,blankIdx);
            temp = temp.substring(blankIdx+1).trim();
            if(temp.length()>3 && temp.substring(0,3).equalsIgnoreCase("as ")){
                aliasPart = temp.substring(3).trim();
            }else{
                aliasPart = temp;
            }
        }
        if(!isValidColumn(columnPart)){
            return false;
        }
        if(aliasPart != null){
            // One matching pair of quotes is stripped before the identifier check, so 'n' passes
            // while a mixed pair such as 'n" fails.
            if(isWrappedBy(aliasPart,C_SINGLE_QUOTE) || isWrappedBy(aliasPart,C_DOUBLE_QUOTE)){
                aliasPart = aliasPart.substring(1,aliasPart.length()-1);
            }
            if(!isValidIdentifier(aliasPart)){
                return false;
            }
        }
        return true;
    }

    /**
     * 查看字符串首尾字符是否都为指定字符
     * @param s 原字符串
     * @param ch 字符
     * @return 如果首尾字符都为指定字符，则返回true，否则返回false
     */
    private boolean isWrappedBy(String s,char ch){
        // Strings shorter than two characters return false, so a lone quote is never stripped down
        // to an empty alias.
        if (s == null || s.length()<2){
            return false;
        }
        if(s.charAt(0) == ch && s.charAt(s.length()-1) == ch){
            return true;
        }else{
            return false;
        }
    }


    /**
     * 验证orderBy中的一个字段名字符串是否合理
     * @param orderBy 字符串的orderBy字符串
     * @return 如果合理返回true，否则返回false
     * @throws SQLException 验证失败抛出异常
     */
    private boolean isValidOrderBy(String orderBy) throws SQLException{
        if(orderBy==null || "".equals(orderBy.trim())){
            return false;
        }
        orderBy = orderBy.trim();
        // Splits on single spaces, so "c  desc" with two spaces yields three pieces and fails;
        // "t.c DESC" passes, with the direction matched case-insensitively.
        String[] orderByParts = orderBy.split(String.valueOf(C_BLANK));
        if(orderByParts.length>2){
            logger.error("The format of order by clause "+orderBy+" is invalid");
            return false;
        }
        String columnName = orderByParts[0];
        if(!isValidColumn(columnName)){
            logger.error("The column name " + columnName +" is invalid");
            return false;
        }
        if(orderByParts.length == 2){
            String orderType = orderByParts[1];
            if("ASC".equalsIgnoreCase(orderType) || "DESC".equalsIgnoreCase(orderType)){
                return true;
            }else{
                logger.error("The order type " +orderType + " is invalid");
                return false;
            }
        }
        return true;
    }

    /**
     * Optional sign, then digits, then an optional fraction with at least one digit: "-3.25"
     * matches, while "1.", ".5" and "1e3" do not. The field is protected so subclasses can reuse
     * it.
     */
    protected  static  Pattern numericPattern = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");

    /**
     * 验证字符串是否为数字字符串
     * @param num 字符串
     * @return 是数字格式的字符串，则返回true，否则false
     * @throws SQLException 验证失败，则抛出异常
     */
    private boolean isValidNumeric(String num) throws SQLException{
        // Null or blank input fails without logging; other input is trimmed before matching.
        if(num == null ||"".equals(num.trim())){
            return false;
        }
        num = num.trim();
        Matcher numMatcher = numericPattern.matcher(num);
        if(numMatcher.matches()){
            return true;
        }else{
            logger.error("The string "+num+" is not a valid number");
            return false;
        }
    }
}
