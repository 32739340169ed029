package com.fentenia.data;

/**
 * An uploaded file not yet attached to a ticket or comment.
 */
public class TempAttach extends Attach {
	private static final long serialVersionUID = 1L;

	public TempAttach() {
	}
}
