package com.fentenia.data;

import java.io.Serializable;
import java.util.List;

/**
 * One series of a dashboard chart: which tickets are counted (the scope) and the search conditions that narrow them.
 */
public class DataSeries implements Serializable {
	private static final long serialVersionUID = 1L;

	private Scope scope;
	private List<Condition> conditions;

	public DataSeries() {
	}

	public Scope getScope() {
		return scope;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}

	/**
	 * Which tickets a series counts: all, the unclosed ones, or those that entered a state (created, assigned, open,
	 * closed, on hold, resolved, overdue) on a day.
	 */
	public enum Scope {
		ALL, UNCLOSED, CREATED, ASSIGNED, OPEN, CLOSED, ON_HOLD, RESOLVED, OVER_DUE
	}
}
