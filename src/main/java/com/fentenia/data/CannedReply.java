package com.fentenia.data;

import java.io.Serializable;

/**
 * A stored reply text of a customer (a fm_canned_reply row). An ID of 0 or less means not yet stored.
 */
public class CannedReply implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String reply;
	private long customerID;

	public CannedReply() {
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

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}
}
