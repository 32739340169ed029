/*
 * Groups the field conditions for one module name; callers add conditions to the set that
 * getFieldSearchConditions returns.
 */
package com.allarel.web.client.search;

import java.io.Serializable;
import java.util.LinkedHashSet;

/**
 * The field conditions on one module (a key of the table metadata).
 */
public class ModuleSearchCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String moduleName;
	/**
	 * Keeps insertion order; FieldSearchCondition has no equals, so only the same instance added
	 * twice is dropped.
	 */
	private LinkedHashSet<FieldSearchCondition> fieldSearchConditions = new LinkedHashSet<FieldSearchCondition>();

	public ModuleSearchCondition() {
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public LinkedHashSet<FieldSearchCondition> getFieldSearchConditions() {
		return fieldSearchConditions;
	}
}
