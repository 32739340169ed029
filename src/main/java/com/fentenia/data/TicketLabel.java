package com.fentenia.data;

import java.io.Serializable;

/**
 * A label put on tickets; TicketUserLabel and TicketCustomerLabel are its kinds.
 */
public class TicketLabel implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id = -1;
	private String name;
	private short order;

	public TicketLabel() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** the position of the label in its list */
	public short getOrder() {
		return order;
	}

	public void setOrder(short order) {
		this.order = order;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	/** Labels are the same label when kind and ID are (a label of -1, not stored yet, only itself). */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		return id != -1 && id == ((TicketLabel) o).id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
