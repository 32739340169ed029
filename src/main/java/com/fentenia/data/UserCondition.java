package com.fentenia.data;

/**
 * A search condition on a user (creator or assignee).
 */
public class UserCondition extends Condition<User> {
	private static final long serialVersionUID = 1L;

	public UserCondition() {
	}
}
