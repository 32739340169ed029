package com.fentenia.data;

import java.io.Serializable;

/**
 * One changed property of a ticket history entry: the action's name (see
 * TicketHistory.Action.getName()), the property and its old and new values as text.
 */
public class TicketHistoryItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String act;
	private Ticket.Property property;
	private String oldValue;
	private String newValue;

	public TicketHistoryItem() {
	}

	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}

	public Ticket.Property getProperty() {
		return property;
	}

	public void setProperty(Ticket.Property property) {
		this.property = property;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
}
