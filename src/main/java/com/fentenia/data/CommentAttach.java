package com.fentenia.data;

/**
 * A file attached to a ticket comment.
 */
public class CommentAttach extends Attach {
	private static final long serialVersionUID = 1L;

	private long commentId;

	public CommentAttach() {
	}

	public void setCommentId(long commentId) {
		this.commentId = commentId;
	}
}
