package com.fentenia.data;

import java.io.Serializable;

/**
 * Dashboard row: the number of tickets of one group.
 */
public class TicketByGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	private int number;
	private Group group;

	public TicketByGroup() {
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
}
