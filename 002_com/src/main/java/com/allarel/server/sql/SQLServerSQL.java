package com.allarel.server.sql;

import com.common.server.SQL;

/**
 * SQL dialect that overrides getPagingSQL only.
 */
public class SQLServerSQL extends SQL {

	@Override
	public String getPagingSQL(String sql, int begin, int number) {
		return null;
	}
	
}
