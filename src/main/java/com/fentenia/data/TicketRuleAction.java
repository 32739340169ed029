package com.fentenia.data;

import java.io.Serializable;

/**
 * An action of a ticket rule or of a bulk edit, with its value: an EmailNotification for
 * SEND_EMAIL, a TicketStatus for SET_STATUS, a User for ASSIGN_TO.
 */
public class TicketRuleAction implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Action {
		SEND_EMAIL, SET_STATUS, ASSIGN_TO
	}

	private Action action;
	private Serializable value;

	public TicketRuleAction() {
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Serializable getValue() {
		return value;
	}

	public void setValue(Serializable value) {
		this.value = value;
	}
}
