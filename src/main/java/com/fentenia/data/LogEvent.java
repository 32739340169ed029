/*
 * Record of one logged action: the acting user, the date, the action and its description and
 * summary.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the activity log: who did what and when.
 */
public class LogEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private User user;
	private Date date;
	private String action;
	private String description;
	private String summary;

	public LogEvent() {
	}

	/**
	 * Only getters are declared, so an instance built with the no-argument constructor has every
	 * field null.
	 */
	public User getUser() {
		return user;
	}

	public Date getDate() {
		return date;
	}

	public String getAction() {
		return action;
	}

	public String getDescription() {
		return description;
	}

	public String getSummary() {
		return summary;
	}
}
