package com.fentenia.data;

import java.io.Serializable;

/**
 * A sub-category chosen as a condition value.
 */
public class TicketCategorySet implements Serializable {
	private static final long serialVersionUID = 1L;

	private TicketCategoryBase ticketSubCategory;

	public TicketCategorySet() {
	}

	public TicketCategoryBase getTicketSubCategory() {
		return ticketSubCategory;
	}
}
