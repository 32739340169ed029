package com.allarel.server.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Base of the inventory search makers: the query, its record count and the paging window.
 */
public abstract class SearchSQLMaker {

	/**
	 * The paging window; the query is paged only when both are set.
	 */
	protected Integer _offset;
	protected Integer _limit;

	public abstract String getSQL();

	public abstract PreparedStatement getQueryStatement(Connection conn) throws SQLException;

	public abstract PreparedStatement getRecordsTotalStatement(Connection conn) throws SQLException;

	/**
	 * Binds one compared value. An ignoreCase value is upper-cased (the column is wrapped in UPPER)
	 * and an ambiguous one, compared with like, is wrapped in %...%.
	 */
	protected void fillQueryStatementByCompareValue(PreparedStatement ps, int index, Serializable value,
			boolean ignoreCase, boolean ambiguous) throws SQLException {
		if (ignoreCase || ambiguous) {
			String text = String.valueOf(value);
			if (ignoreCase) {
				text = text.toUpperCase();
			}
			if (ambiguous) {
				text = "%" + text + "%";
			}
			ps.setString(index, text);
		} else if (value instanceof Date) {
			ps.setTimestamp(index, new Timestamp(((Date) value).getTime()));
		} else {
			ps.setObject(index, value);
		}
	}
}
