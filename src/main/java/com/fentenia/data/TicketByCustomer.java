package com.fentenia.data;

import java.io.Serializable;

/**
 * Dashboard row: the number of tickets of one customer.
 */
public class TicketByCustomer implements Serializable {
	private static final long serialVersionUID = 1L;

	private int number;
	private Customer customer;

	public TicketByCustomer() {
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
