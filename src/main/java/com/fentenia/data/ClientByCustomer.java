package com.fentenia.data;

import java.io.Serializable;

/**
 * Dashboard row: the number of clients (end users) of one customer.
 */
public class ClientByCustomer implements Serializable {
	private static final long serialVersionUID = 1L;

	private int number;
	private Customer customer;

	public ClientByCustomer() {
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
