/*
 * Records time that one user logged against a ticket comment, together with the date of the entry.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry of the time spent on a ticket comment.
 */
public class TimeSpent implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at -1, the same not-yet-stored marker that TicketComment uses.
	 */
	private long id = -1;
	/**
	 * Starts at 0, so an entry whose comment was never set reads as comment 0.
	 */
	private long commentID;
	private User user;
	private Date date;
	private int timeSpent;

	public TimeSpent() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getCommentID() {
		return commentID;
	}

	public void setCommentID(long commentID) {
		this.commentID = commentID;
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

	/** Minutes. */
	public int getTimeSpent() {
		return timeSpent;
	}

	public void setTimeSpent(int timeSpent) {
		this.timeSpent = timeSpent;
	}
}
