package com.fentenia.data;

import java.io.Serializable;

/**
 * Dashboard row: the number of open tickets of one category (category ID -1: no category).
 */
public class TicketByCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	private int number;
	private long categoryId;
	private String category;

	public TicketByCategory() {
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
