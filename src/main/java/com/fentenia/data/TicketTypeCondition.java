package com.fentenia.data;

/**
 * A search condition on the ticket type.
 */
public class TicketTypeCondition extends Condition<TicketType> {
	private static final long serialVersionUID = 1L;

	public TicketTypeCondition() {
	}
}
