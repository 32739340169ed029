package com.fentenia.data;

import java.io.Serializable;

/**
 * A condition of a ticket rule; its value may be text, a number, a user, a category, a group,
 * a ticket type or a status.
 */
public class TicketRuleCondition extends Condition<Serializable> {
	private static final long serialVersionUID = 1L;

	public TicketRuleCondition() {
	}
}
