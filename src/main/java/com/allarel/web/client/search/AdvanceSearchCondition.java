/*
 * Carries an advanced device search as plain serializable data: a search style string and two
 * lists. There are no setters for the lists, so callers fill them through the live lists the
 * getters return.
 */
package com.allarel.web.client.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An advanced device search: the searched module (search style), conditions per module and
 * conditions on properties.
 */
public class AdvanceSearchCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String searchStyle;
	/**
	 * Never null: both lists start empty and are only changed in place.
	 */
	private ArrayList<ModuleSearchCondition> moduleSearchConditions = new ArrayList<ModuleSearchCondition>();
	private ArrayList<PropertySearchCondition> propertyConditionList = new ArrayList<PropertySearchCondition>();

	public AdvanceSearchCondition() {
	}

	public String getSearchStyle() {
		return searchStyle;
	}

	public void setSearchStyle(String searchStyle) {
		this.searchStyle = searchStyle;
	}

	public List<ModuleSearchCondition> getModuleSearchConditions() {
		return moduleSearchConditions;
	}

	public List<PropertySearchCondition> getPropertyConditionList() {
		return propertyConditionList;
	}
}
