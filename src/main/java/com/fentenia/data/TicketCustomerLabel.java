package com.fentenia.data;

/**
 * A label shared by all users of a customer.
 */
public class TicketCustomerLabel extends TicketLabel {
	private static final long serialVersionUID = 1L;

	public TicketCustomerLabel() {
	}
}
