package com.fentenia.data;

import java.io.Serializable;

/**
 * Dashboard row: open, on-hold and overdue ticket counts for one key (a type, group,
 * technician, priority or category, named by type).
 */
public class TicketByStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private long keyID;
	private String type;
	private int numberOpen;
	private int numberOnHold;
	private int numberOverDue;

	public TicketByStatus() {
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setKeyID(long keyID) {
		this.keyID = keyID;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setNumberOpen(int numberOpen) {
		this.numberOpen = numberOpen;
	}

	public void setNumberOnHold(int numberOnHold) {
		this.numberOnHold = numberOnHold;
	}

	public void setNumberOverDue(int numberOverDue) {
		this.numberOverDue = numberOverDue;
	}
}
