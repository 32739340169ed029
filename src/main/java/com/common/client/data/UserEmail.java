package com.common.client.data;

import java.io.Serializable;

/** An e-mail address of a user (user_email rows): its id, the customer and user it belongs to. */
public class UserEmail implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private long customerID;
	private long user;
	private String email;

	public UserEmail() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	/** The id of the user. */
	public long getUser() {
		return user;
	}

	public void setUser(long user) {
		this.user = user;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
