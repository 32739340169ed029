package com.fentenia.data;

import java.io.Serializable;

/**
 * Dashboard row: the unclosed tickets of one sub-customer, and how many of them are assigned to
 * the current user.
 */
public class TicketBySubCustomer implements Serializable {
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int num;
	private int assignToMe;

	public TicketBySubCustomer() {
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setAssignToMe(int assignToMe) {
		this.assignToMe = assignToMe;
	}
}
