package com.fentenia.data;

/**
 * A search condition on a day (the value, in epoch milliseconds) and, for the status property, the status the
 * ticket last entered on that day.
 */
public class HistoryStatusCondition extends Condition<Long> {
	private static final long serialVersionUID = 1L;

	private long status;

	public HistoryStatusCondition() {
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}
}
