package com.fentenia.data;

import java.io.Serializable;

/**
 * Where a portlet sits on a user's dashboard: its name, column and row. Configs sort by column, then row.
 */
public class PortletConfig implements Serializable, Comparable<PortletConfig> {
	private static final long serialVersionUID = 1L;

	private String name;
	private int column;
	private int row;

	public PortletConfig() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public void setRow(int row) {
		this.row = row;
	}

	@Override
	public int compareTo(PortletConfig o) {
		if (column != o.column)
			return column < o.column ? -1 : 1;
		if (row != o.row)
			return row < o.row ? -1 : 1;
		return 0;
	}
}
