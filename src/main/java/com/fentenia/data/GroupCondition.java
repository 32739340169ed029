package com.fentenia.data;

/**
 * A search condition on the ticket's group.
 */
public class GroupCondition extends Condition<Group> {
	private static final long serialVersionUID = 1L;

	public GroupCondition() {
	}
}
