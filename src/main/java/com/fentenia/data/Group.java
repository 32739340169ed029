package com.fentenia.data;

import java.io.Serializable;

/**
 * A group of technicians of a customer (a fm_group row). An ID of -1 means a new group.
 */
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id = -1;
	private String name;
	private long customerID;

	public Group() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}
}
