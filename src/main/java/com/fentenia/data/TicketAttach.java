/*
 * Ticket attachment: an Attach that also carries the ID of the ticket it belongs to.
 */
package com.fentenia.data;

/**
 * A file attached to a ticket.
 */
public class TicketAttach extends Attach {
	private static final long serialVersionUID = 1L;

	private long ticketId;

	public TicketAttach() {
	}

	public long getTicketId() {
		return ticketId;
	}

	public void setTicketId(long ticketId) {
		this.ticketId = ticketId;
	}
}
