package com.fentenia.data;

/**
 * A search condition on the ticket's category.
 */
public class CategoryCondition extends Condition<TicketCategoryBase> {
	private static final long serialVersionUID = 1L;

	public CategoryCondition() {
	}
}
