package com.fentenia.data;

import java.io.Serializable;

/**
 * Dashboard row: the number of tickets of one priority.
 */
public class TicketByPriority implements Serializable {
	private static final long serialVersionUID = 1L;

	private int number;
	private short priority;

	public TicketByPriority() {
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}
}
