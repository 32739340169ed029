/*
 * Holds one ticket type: its ID, name, whether it is a default type and whether it is flagged
 * deleted.
 */
package com.fentenia.data;

import java.io.Serializable;

/**
 * A ticket type. IDs 0 (request) and 1 (problem) are built in.
 */
public class TicketType implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, which is also the built-in request type's ID, so a new TicketType reads as that
	 * type until setID is called.
	 */
	private long id;
	private String name;
	private boolean defaultType;
	private boolean deleted;

	public TicketType() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefault() {
		return defaultType;
	}

	public void setDefault(boolean defaultType) {
		this.defaultType = defaultType;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
