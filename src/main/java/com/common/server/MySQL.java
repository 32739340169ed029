/*
 * Paging appends LIMIT offset,limit, e.g. offset 20 and limit 10 give "LIMIT 20,10".
 */
package com.common.server;

/** The MySQL (MariaDB) dialect. */
public class MySQL extends SQL {

	@Override
	public String getPagingSQL(String sql, int offset, int limit) {
		return sql + " LIMIT " + offset + "," + limit;
	}
}
