package com.allarel.web.client.search;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A condition on one field of a module. The values are kept in the order of the placeholders
 * they fill (two for between).
 */
public class FieldSearchCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fieldName;
	private String operation;
	private LinkedHashMap<String, Serializable> fieldValue = new LinkedHashMap<String, Serializable>();

	public FieldSearchCondition() {
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Map<String, Serializable> getFieldValue() {
		return fieldValue;
	}
}
