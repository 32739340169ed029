package com.fentenia.data;

import java.io.Serializable;

/**
 * A saved draft of a user. Type 1 new ticket, 2 new problem, 3 comment, 4 reply, 5 FAQ; the data is the unsent object
 * (a Ticket for types 1 and 2, a FAQ for type 5).
 */
public class Draft implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private int type;
	private Serializable data;
	private String name;

	public Draft() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
