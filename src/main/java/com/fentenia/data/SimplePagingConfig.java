package com.fentenia.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A page request: the offset of the first row, the number of rows, and named text parameters (e.g. "valid",
 * "sortField", "sortDir").
 */
public class SimplePagingConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private int offset;
	private int limit;
	private HashMap<String, String> parameters = new HashMap<String, String>();

	public SimplePagingConfig() {
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * @return the parameter's value, or null when it was not added
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}
}
