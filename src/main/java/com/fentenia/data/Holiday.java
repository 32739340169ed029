package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A day off of a customer (a fm_holiday row). A repeated holiday falls on the same month and day every year.
 */
public class Holiday implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private Date date;
	private String description;
	private boolean repeat;

	public Holiday() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}
}
