package com.fentenia.data;

import java.io.Serializable;

/**
 * A ticket status. The default statuses are 0 open, 1 on hold (pending), 2 solved, 3 closed;
 * a customer may add its own.
 */
public class TicketStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private long customerID;
	private String name;
	private boolean defaultStatus;

	public TicketStatus() {
	}

	/** An int, so that callers can switch on it. */
	public int getID() {
		return id;
	}

	public void setID(long id) {
		this.id = (int) id;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefault() {
		return defaultStatus;
	}

	public void setDefault(boolean defaultStatus) {
		this.defaultStatus = defaultStatus;
	}
}
