package com.fentenia.data;

/**
 * A sub-category of a ticket category.
 */
public class TicketSubCategory extends TicketCategoryBase {
	private static final long serialVersionUID = 1L;

	public TicketSubCategory() {
	}
}
