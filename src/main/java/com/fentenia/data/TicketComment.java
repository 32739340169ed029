/*
 * Holds one reply on a ticket: the ticket it belongs to, its author, text, date, reply mail,
 * files, time spent and whether it is marked best. It has only getters and setters, and nothing
 * here checks the values it stores.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A comment (reply) on a ticket. An ID of -1 means not yet stored.
 */
public class TicketComment implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id = -1;
	/**
	 * Starts at 0, unlike id, so a comment whose ticket was never set reads as ticket 0.
	 */
	private long ticketID;
	private User commenter;
	private String content;
	/**
	 * There is no setter for this in the class, so the constructor leaves it null.
	 */
	private String summary;
	private Date date;
	private ReplyEmail replyEmail;
	/**
	 * May be null; setAttaches keeps the caller's list itself, so later changes to that list show
	 * here.
	 */
	private List<Attach> attaches;
	private int timeSpend;
	private boolean best;

	public TicketComment() {
	}

	public long getTicketID() {
		return ticketID;
	}

	public void setTicketID(long ticketID) {
		this.ticketID = ticketID;
	}

	public User getCommenter() {
		return commenter;
	}

	public void setCommenter(User commenter) {
		this.commenter = commenter;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSummary() {
		return summary;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public ReplyEmail getReplyEmail() {
		return replyEmail;
	}

	public List<Attach> getAttaches() {
		return attaches;
	}

	public void setAttaches(List<Attach> attaches) {
		this.attaches = attaches;
	}

	public int getTimeSpend() {
		return timeSpend;
	}

	public void setTimeSpend(int timeSpend) {
		this.timeSpend = timeSpend;
	}

	public boolean isBest() {
		return best;
	}

	public void setBest(boolean best) {
		this.best = best;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
