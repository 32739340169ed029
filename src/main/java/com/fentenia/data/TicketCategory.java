/*
 * Top-level category; adds nothing to TicketCategoryBase except its own class.
 */
package com.fentenia.data;

/**
 * A ticket category.
 */
public class TicketCategory extends TicketCategoryBase {
	private static final long serialVersionUID = 1L;

	public TicketCategory() {
	}
}
