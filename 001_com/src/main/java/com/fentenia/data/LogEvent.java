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

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
