package com.fentenia.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One entry of a ticket's history: who did what when, the ticket's status after it, and the
 * items (properties) it changed.
 */
public class TicketHistory implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Action {
		CREATE("create"), UPDATE("update"), SYSTEM("system"), ADD_COMMENT("add_comment"),
		DEL_COMMENT("del_comment"), UPDATE_COMMENT("update_comment"), RULE("rule");

		private String name;

		private Action(String name) {
			this.name = name;
		}

		/** the text stored with the history and its items */
		public String getName() {
			return name;
		}
	}

	private long id = -1;
	private long ticketID;
	private Action action;
	private User operator;
	private Date date;
	private long status;
	private List<TicketHistoryItem> historyItems = new ArrayList<TicketHistoryItem>();

	public TicketHistory() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getTicketID() {
		return ticketID;
	}

	public void setTicketID(long ticketID) {
		this.ticketID = ticketID;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public User getOperator() {
		return operator;
	}

	public void setOperator(User operator) {
		this.operator = operator;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/** the ticket's status after this entry */
	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public List<TicketHistoryItem> getHistoryItems() {
		return historyItems;
	}

	/** The first item on the given property, or null when the entry has none. */
	public TicketHistoryItem getHistoryItem(Ticket.Property property) {
		if (historyItems == null)
			return null;
		for (TicketHistoryItem item : historyItems) {
			if (item != null && item.getProperty() == property)
				return item;
		}
		return null;
	}
}
