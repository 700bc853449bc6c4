/*
 * Checks that SQLHelper fills the placeholders in a SQL pattern with values escaped or validated
 * by PieceType and database type, using $Type$ markers or ? with type/value pairs, and throws
 * SQLException on bad input.
 */
package com.iflytek.seclib.sqli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.iflytek.seclib.SecLib;
import com.iflytek.seclib.sqli.SQLHelper.DBType;
import com.iflytek.seclib.sqli.SQLHelper.PieceType;

import java.sql.SQLException;

import org.junit.Test;

public class SQLHelperTest {

	@Test
	public void mysqlDollarPlaceholdersEscapeStringAndLikeValues() throws SQLException {
		// Each test sets the database type first, because the setting is kept statically between
		// calls and test order is not fixed.
		SecLib.sqli.setDBType(DBType.MySQL);
		String sql = SecLib.sqli.createSafeSQL(
				"SELECT * FROM t WHERE id = $NumericValue$ AND name = '$StringValue$' AND tag LIKE '%$LikeValue$%'",
				"42", "b'\\%_", "b'\\%_");
		// For MySQL, a StringValue of b'\%_ gets a backslash before the quote and before the
		// backslash but keeps % and _ as they are. A LikeValue also escapes % and _. A
		// NumericValue of 42 goes in bare.
		assertEquals("SELECT * FROM t WHERE id = 42 AND name = 'b\\'\\\\%_' AND tag LIKE '%b\\'\\\\\\%\\_%'", sql);
		// A surrogate pair passes through whole, and only the % gets a backslash.
		assertEquals("'\uD83D\uDE00' LIKE '\uD83D\uDE00\\%'",
				SecLib.sqli.createSafeSQL("'$StringValue$' LIKE '$LikeValue$'", "\uD83D\uDE00", "\uD83D\uDE00%"));
	}

	@Test
	public void oracleQuestionMarksTakePieceTypeValuePairs() throws SQLException {
		SQLHelper.setDBType(DBType.Oracle);
		String sql = SQLHelper.createSafeSQL("SELECT ? FROM t WHERE id IN (?) AND name = '?' AND tag IN (?) ORDER BY ?",
				PieceType.FieldList, "u.name as n, id",
				PieceType.NumericValueList, "1,2,-3.5",
				PieceType.StringValue, "O'x",
				PieceType.StringValueList, new String[] { "a", "b'c" },
				PieceType.OrderByParam, "name desc");
		// Oracle doubles single quotes instead of backslash-escaping them, and the list types
		// quote each array element and join them with commas.
		assertEquals("SELECT u.name as n, id FROM t WHERE id IN (1,2,-3.5) AND name = 'O''x' AND tag IN ('a','b''c') ORDER BY name desc", sql);
		assertEquals("a\\%", SQLHelper.getSafeValue(DBType.Oracle, PieceType.LikeValue, "a%"));
		assertEquals("C:\\\\temp\\_", SQLHelper.getSafeValue(DBType.Oracle, PieceType.LikeValue, "C:\\temp_"));
	}

	@Test
	public void invalidValuesAreRejected() {
		SQLHelper.setDBType(DBType.MySQL);
		// Each pattern must fail: a number followed by SQL, stacked statements, an ORDER BY word
		// other than a direction, a subquery, fewer values than markers, an array for a scalar
		// type, an unknown type name, and a ? with no pair.
		assertRejected("SELECT * FROM t WHERE id = $NumericValue$", "1 or 1=1");
		assertRejected("SELECT * FROM t ORDER BY $OrderByParam$", "name; drop table t");
		assertRejected("SELECT * FROM t ORDER BY $OrderByParam$", "name sideways");
		assertRejected("SELECT $FieldList$ FROM t", "(select 1)");
		assertRejected("SELECT * FROM t WHERE a = $NumericValue$ AND b = $NumericValue$", "1");
		assertRejected("SELECT * FROM t WHERE a = $NumericValue$", (Object) new String[] { "1" });
		assertRejected("SELECT * FROM t WHERE a = $Unknown$", "1");
		assertRejected("SELECT * FROM t WHERE a = ?");
	}

	/**
	 * Passes only when SQLException is thrown, and any other exception still fails the test.
	 */
	private void assertRejected(String pattern, Object... args) {
		try {
			SQLHelper.createSafeSQL(pattern, args);
			fail("accepted " + pattern);
		} catch (SQLException expected) {
		}
	}
}
