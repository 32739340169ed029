package com.fentenia.data;

import java.io.Serializable;

/**
 * A view (saved ticket list) of a remote help desk that tickets are imported from.
 */
public class TicketView implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String title;

	public TicketView() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
