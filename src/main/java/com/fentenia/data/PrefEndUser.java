package com.fentenia.data;

/**
 * The preferences of an end user.
 */
public class PrefEndUser extends PrefPersonal {
	private static final long serialVersionUID = 1L;

	public PrefEndUser() {
	}
}
