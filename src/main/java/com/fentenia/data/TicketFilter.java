/*
 * Holds the status IDs that a ticket list is filtered to.
 */
package com.fentenia.data;

import java.io.Serializable;

/**
 * Filters a ticket list by status IDs.
 */
public class TicketFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The IDs are shorts, while TicketStatus.getID returns an int; the array is null until set and
	 * is kept, not copied.
	 */
	private short[] statuses;

	public TicketFilter() {
	}

	public short[] getStatuses() {
		return statuses;
	}

	public void setStatuses(short[] statuses) {
		this.statuses = statuses;
	}
}
