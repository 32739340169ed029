package com.fentenia.data;

import java.io.Serializable;

/**
 * A ticket priority: 0 low, 1 normal, 2 high, 3 urgent.
 */
public class TicketPriority implements Serializable {
	private static final long serialVersionUID = 1L;

	private short id;

	public TicketPriority() {
	}

	public short getID() {
		return id;
	}

	public void setID(short id) {
		this.id = id;
	}
}
