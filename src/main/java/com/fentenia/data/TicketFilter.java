package com.fentenia.data;

import java.io.Serializable;

/**
 * Filters a ticket list by status IDs.
 */
public class TicketFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private short[] statues;

	public TicketFilter() {
	}

	public short[] getStatues() {
		return statues;
	}

	public void setStatues(short[] statues) {
		this.statues = statues;
	}
}
