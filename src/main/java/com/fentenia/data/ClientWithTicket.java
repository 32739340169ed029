package com.fentenia.data;

import java.io.Serializable;

/**
 * Dashboard row: a client (end user) and the number of tickets it created.
 */
public class ClientWithTicket implements Serializable {
	private static final long serialVersionUID = 1L;

	private int number;
	private User client;

	public ClientWithTicket() {
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setClient(User client) {
		this.client = client;
	}
}
