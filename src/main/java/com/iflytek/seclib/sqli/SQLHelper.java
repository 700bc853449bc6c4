package com.iflytek.seclib.sqli;

import com.iflytek.seclib.common.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Static facade over a database-specific helper. Every call goes through the shared instance, so
 * setDBType must run first.
 */
public abstract class SQLHelper {

	public enum DBType {
		MySQL, Oracle;
	}

	public enum PieceType {
		FieldList, OrderByParam, NumericValue, StringValue, LikeValue, NumericValueList, StringValueList;
	}

	private static Logger logger = Logger.getLogger(SQLHelper.class);

	/**
	 * Shared by all callers. setDBType and the three-argument getSafeValue both replace it for
	 * every later call.
	 */
	private static BaseSQLiHelper instance;

	private static final char PLACEHOLDER_DOLLAR = '$';
	private static final char PLACEHOLDER_QUESTIONMARK = '?';

	/**
	 * This method must be called before SQLHelper uses. Otherwise, an exception
	 * will be raised
	 * 
	 * @param dbType
	 *            database type currently used
	 */
	public static void setDBType(DBType dbType) {
		// Any value other than MySQL, including null, selects the Oracle helper.
		if (dbType == DBType.MySQL) {
			logger.debug("Set currently used Database type to MySQL");
			instance = new MySQLSQLiHelper();
		} else {
			logger.debug("Set currently used Database type to Oralce");
			instance = new OracleSQLiHelper();
		}
	}

	/**
	 * Create a SQL statement with all parameter values in the statement are
	 * safe from SQL injection
	 * 
	 * @param sqlPattern
	 *            SQL pattern, such as SELECT * FROM t_user WHERE ID =
	 *            $NumericValue$ AND Name = $StringValue$
	 * @param args
	 *            The parameter values which will be encoded or validated
	 * @return String the safe SQL statement
	 * @throws SQLException
	 */
	public static String createSafeSQL(final String sqlPattern, Object... args) throws SQLException {
		if (instance == null) {
			throw new SQLException(
					"DB type is not set. Call SQLHelper.setDBType(DBType dbType) to set the type of database currently used");
		}
		if (args.length == 0) {
			// Any '$' or '?' anywhere in the pattern, even inside a literal, makes a call without
			// arguments fail.
			boolean noPlaceHolder = sqlPattern.indexOf(PLACEHOLDER_DOLLAR) < 0 && sqlPattern.indexOf(PLACEHOLDER_QUESTIONMARK) < 0;
			if (noPlaceHolder) {
				return sqlPattern;
			} else {
				throw new SQLException("SQL pattern is incorrect, no value is provided for the placehoder(s)");
			}
		}

		// Only the first argument decides the mode. In '?' mode every even position must hold a
		// PieceType and the next position its value.
		if (args[0] instanceof PieceType) {// '?' place holders, arguments are
											// pairs of PieceType and value
			return handlePlaceHodlerQuestionMark(sqlPattern, args);
		} else {// '$PieceType$' place holders, arguments are values only
			return handlePlaceholderDollar(sqlPattern, args);
		}
	}

	private static String handlePlaceholderDollar(final String sqlPattern, Object... args) throws SQLException {
		// Consecutive '$' marks are paired as opening and closing delimiters. For "ID =
		// $NumericValue$ AND Name = $StringValue$" this gives four indices, so exactly two values
		// are needed.
		List<Integer> placeHolderIdx = findPlaceHoders(sqlPattern, PLACEHOLDER_DOLLAR);

		// Because args is not empty here, passing this check guarantees at least one pair, so
		// index 0 below exists.
		if ((placeHolderIdx.size() % 2 != 0) || (placeHolderIdx.size() / 2 != args.length)) {
			throw new SQLException("Invalid arguments, placeholder do not match with value");
		}

		List<String> replaceValues = new ArrayList<String>(placeHolderIdx.size() / 2);
		for (int i = 0; i < placeHolderIdx.size(); i += 2) {
			// The text between a pair must be an exact, case-sensitive PieceType name.
			String strPT = sqlPattern.substring(placeHolderIdx.get(i) + 1, placeHolderIdx.get(i + 1));
			Object objVal = args[i / 2];
			PieceType pType = getPieceType(strPT);
			// A null value is neither String nor String[], so it is rejected.
			if (objVal instanceof String) {// single value only
				replaceValues.add(getSafeValue(pType, (String) objVal));
			} else if (objVal instanceof String[]) {// array, only for
													// FieldList, OrderByParam,
													// NumericValueList and
													// StringValueList
				replaceValues.add(getSafeValue(pType, (String[]) objVal));
			} else {
				throw new SQLException("Value type is not correct, only support String or String[]");
			}
		}

		StringBuffer sbStatement = new StringBuffer();
		sbStatement.append(sqlPattern.substring(0, placeHolderIdx.get(0)));
		for (int i = 0; i < placeHolderIdx.size(); i += 2) {
			sbStatement.append(replaceValues.get(i / 2));
			// The +1 skips the closing '$', so the delimiters never reach the output. Text up to
			// the next opening '$' is copied, or the rest of the pattern after the last pair.
			if (placeHolderIdx.size() > i + 2) {
				sbStatement.append(sqlPattern.substring(placeHolderIdx.get(i + 1) + 1, placeHolderIdx.get(i + 2)));
			} else {
				sbStatement.append(sqlPattern.substring(placeHolderIdx.get(i + 1) + 1));
			}
		}
		return sbStatement.toString();
	}

	private static PieceType getPieceType(String strPT) throws SQLException {
		PieceType pType;
		try {
			// valueOf throws for unknown or null names. Both cases are reported as SQLException.
			pType = PieceType.valueOf(strPT);
		} catch (Exception ex) {
			throw new SQLException("Placeholder " + strPT + "is not supported");
		}
		return pType;
	}

	private static String handlePlaceHodlerQuestionMark(final String sqlPattern, Object... args) throws SQLException {
		List<Integer> placeHolderIdx = findPlaceHoders(sqlPattern, PLACEHOLDER_QUESTIONMARK);

		if (placeHolderIdx.size() * 2 != args.length) {
			throw new SQLException("Invalid arguments, placeholder do not match with value");
		}

		List<String> replaceValues = new ArrayList<String>(placeHolderIdx.size());
		for (int i = 0; i < placeHolderIdx.size(); i++) {
			// Throws ClassCastException if an even position is not a PieceType.
			PieceType pType = (PieceType) args[i * 2];
			Object objVal = args[i * 2 + 1];
			if (objVal instanceof String) {// single value only
				replaceValues.add(getSafeValue(pType, (String) objVal));
			} else if (objVal instanceof String[]) {// array, only for
													// FieldList, OrderByParam,
													// NumericValueList and
													// StringValueList
				replaceValues.add(getSafeValue(pType, (String[]) objVal));
			} else {
				throw new SQLException("Value type is not correct, only support String or String[]");
			}
		}

		StringBuffer sbStatement = new StringBuffer();

		sbStatement.append(sqlPattern.substring(0, placeHolderIdx.get(0)));
		for (int i = 0; i < placeHolderIdx.size(); i++) {
			sbStatement.append(replaceValues.get(i));
			if (placeHolderIdx.size() > i + 1) {
				// Copies the text between this '?' and the next one. The '?' itself is replaced by
				// the value.
				sbStatement.append(sqlPattern.substring(placeHolderIdx.get(i) + 1, placeHolderIdx.get(i + 1)));
			} else {
				sbStatement.append(sqlPattern.substring(placeHolderIdx.get(i) + 1));
			}
		}

		return sbStatement.toString();
	}

	/**
	 * turn a unsafe value into safe value based on the type of value. But the
	 * main purpose of this method is execute only one validation or encoding
	 * process which is called by {@link #createSafeSQL(String, Object...)} <br>
	 * Therefore, to use this method directly is discouraged. If you have to,
	 * make sure to call it after {@link #setDBType(DBType)} occurs.
	 * 
	 * @param pieceType
	 *            indicate the type of value, FieldList/OrderByParam is used for
	 *            database field, StringValue/NumericValue use for single string
	 *            type value or numeric type value correspondingly.
	 *            NumericValueList is used for a list of numeric type value,
	 *            StringValueList is used for a list of string type value
	 * @param unsafeValue
	 *            unsafe parameter value to be encoded or validated
	 * @throws SQLException
	 *             If the incoming value fails in the validation, a SQLException
	 *             with its description will be thrown
	 */
	@Deprecated
	public static String getSafeValue(PieceType pieceType, String unsafeValue) throws SQLException {
		// If setDBType has not run, instance is null and this throws NullPointerException instead
		// of SQLException.
		switch (pieceType) {
		case FieldList:
			return instance.validateColumnList(unsafeValue);
		case OrderByParam:
			return instance.validateOrderBy(unsafeValue);
		case NumericValue:
			return instance.validateNumericValue(unsafeValue);
		case StringValue:
			return instance.encodeStringValue(unsafeValue);
		case LikeValue:
			return instance.encodeStringLikeValue(unsafeValue);
		case NumericValueList:
			return instance.validateNumericList(unsafeValue);
		case StringValueList:
			return instance.validateStringList(unsafeValue);
		default:
			// Reached only by a PieceType constant that has no case above.
			throw new SQLException("Piece type " + pieceType.name() + " is not handled");
		}
	}

	/**
	 * turn a unsafe value into safe value based on the type of value. If
	 * <i>dbType</i> is given, it becomes the DB type currently used; if it is
	 * null, the type set by {@link #setDBType(DBType)} is used, and a
	 * SQLException is thrown when no type has been set.
	 * 
	 * @param dbType
	 *            indicate the DB type currently used
	 * @param pieceType
	 *            indicate the type of value, FieldList/OrderByParam is used for
	 *            database field, StringValue/NumericValue use for single string
	 *            type value or numeric type value correspondingly.
	 *            NumericValueList is used for a list of numeric type value,
	 *            StringValueList is used for a list of string type value
	 * @param unsafeValue
	 *            unsafe parameter value to be encoded or validated
	 * @throws SQLException
	 *             If the incoming value fails in the validation, a SQLException
	 *             with its description will be thrown
	 */
	public static String getSafeValue(DBType dbType, PieceType pieceType, String unsafeValue) throws SQLException {
		if (dbType == null && instance == null) {
			throw new SQLException("DBType  is no null");
		}
		// A non-null dbType switches the shared helper for all later callers, not just this call.
		if (dbType != null) {
			setDBType(dbType);
		}
		switch (pieceType) {
		case FieldList:
			return instance.validateColumnList(unsafeValue);
		case OrderByParam:
			return instance.validateOrderBy(unsafeValue);
		case NumericValue:
			return instance.validateNumericValue(unsafeValue);
		case StringValue:
			return instance.encodeStringValue(unsafeValue);
		case LikeValue:
			return instance.encodeStringLikeValue(unsafeValue);
		case NumericValueList:
			return instance.validateNumericList(unsafeValue);
		case StringValueList:
			return instance.validateStringList(unsafeValue);
		default:
			throw new SQLException("Piece type " + pieceType.name() + " is not handled");
		}
	}

	/**
	 * Arrays are accepted only for field lists, ORDER BY parameters and the two list types.
	 * Single-value types are rejected.
	 */
	private static String getSafeValue(PieceType pieceType, String[] unsafeValue) throws SQLException {
		switch (pieceType) {
		case FieldList:
			return instance.validateColumnList(unsafeValue);
		case OrderByParam:
			return instance.validateOrderBy(unsafeValue);
		case NumericValueList:
			return instance.validateNumericList(unsafeValue);
		case StringValueList:
			return instance.validateStringList(unsafeValue);
		default:
			throw new SQLException("Value type does not match the type of place holder");
		}

	}

	/**
	 * Returns the index of every occurrence in ascending order, or an empty list. For "a$b$c" with
	 * '$' the result is [1, 3].
	 */
	private static List<Integer> findPlaceHoders(final String sqlPattern, char placeholder) {
		return StringUtil.findChar(sqlPattern, placeholder);
	}
}
