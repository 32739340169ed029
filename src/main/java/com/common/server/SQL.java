package com.common.server;

/**
 * The SQL dialect of the database: paging, counting and time zone conversion. The database in use is
 * MySQL/MariaDB, so getInstance() gives the MySQL dialect.
 */
public abstract class SQL {
	private static final SQL instance = new MySQL();

	public static SQL getInstance() {
		return instance;
	}

	/** The query limited to the rows offset .. offset+limit-1. */
	public abstract String getPagingSQL(String sql, int offset, int limit);

	/**
	 * The field converted from the time zone offset fromTz to toTz (e.g. "+08:00"); the field unchanged when
	 * either offset is null.
	 */
	public String getConvertTzField(String field, String fromTz, String toTz) {
		if (fromTz == null || toTz == null)
			return field;
		return "CONVERT_TZ(" + field + ",'" + fromTz + "','" + toTz + "')";
	}

	/** A query giving the number of rows of sql. */
	public String count(String sql) {
		return "SELECT COUNT(*) FROM (" + sql + ") t";
	}
}
