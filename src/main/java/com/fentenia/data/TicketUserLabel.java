/*
 * Label owned by one user; TicketLabel.equals compares classes, so it never equals a customer
 * label with the same ID.
 */
package com.fentenia.data;

/**
 * A label of one user.
 */
public class TicketUserLabel extends TicketLabel {
	private static final long serialVersionUID = 1L;

	private User user;

	public TicketUserLabel() {
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
