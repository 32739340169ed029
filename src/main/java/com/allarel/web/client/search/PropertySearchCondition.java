/*
 * Holds one property condition as three plain values: the property name, the operation and the
 * value it is compared with, with no checks on any of them.
 */
package com.allarel.web.client.search;

import java.io.Serializable;

/**
 * A condition on a custom property of a device or of its components.
 */
public class PropertySearchCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String propertyName;
	private String operation;
	/**
	 * Typed Serializable so that any serializable value, not only a string, can travel with the
	 * condition.
	 */
	private Serializable searchValue;

	public PropertySearchCondition() {
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Serializable getSearchValue() {
		return searchValue;
	}

	public void setSearchValue(Serializable searchValue) {
		this.searchValue = searchValue;
	}
}
