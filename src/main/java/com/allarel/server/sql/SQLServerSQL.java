/*
 * SQL Server dialect hooks: paging returns null, and time-zone conversion gives back the field
 * name as passed.
 */
package com.allarel.server.sql;

import com.common.server.SQL;

public class SQLServerSQL extends SQL {

	@Override
    public String getPagingSQL(String sql,int offset,int limit) {
	   return null;
   }
	
	@Override
	public String getConvertTzField(String fieldName, String fromTz, String toTZ) {
		return fieldName;
	}
}
