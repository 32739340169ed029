/*
 * Search request that pairs a list of conditions with the way they are joined.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.List;

/**
 * A ticket search: conditions joined by AND (the default) or OR.
 */
public class TicketSearchCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Criteria {
		AND, OR
	}

	/**
	 * Raw Condition type, so the list may mix conditions of any value type; null until
	 * setConditions is called.
	 */
	private List<Condition> conditions;
	/**
	 * Stays AND unless set; setCriteria(null) stores null.
	 */
	private Criteria criteria = Criteria.AND;

	public TicketSearchCondition() {
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}
}
