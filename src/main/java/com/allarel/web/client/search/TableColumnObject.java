package com.allarel.web.client.search;

import java.io.Serializable;

/**
 * A searchable column: the sign the screens name it by and the database column behind it.
 */
public class TableColumnObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String displayNameSign;
	private String columnName;
	private int columnType;
	private boolean isNullable = true;

	public TableColumnObject() {
	}

	public void setDisplayNameSign(String displayNameSign) {
		this.displayNameSign = displayNameSign;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setColumnType(int columnType) {
		this.columnType = columnType;
	}

	public void setIsNullable(boolean isNullable) {
		this.isNullable = isNullable;
	}
}
