package com.fentenia.data;

/**
 * The preferences of an administrator.
 */
public class PrefAdmin extends PrefPersonal {
	private static final long serialVersionUID = 1L;

	public PrefAdmin() {
	}
}
