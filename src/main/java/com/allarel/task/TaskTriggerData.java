package com.allarel.task;

import java.io.Serializable;
import java.util.Date;

/**
 * When a deployment runs: at once (no start time) or once at its start time.
 */
public class TaskTriggerData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The trigger of a deployment that runs at once. */
	public static final TaskTriggerData NOW = new TaskTriggerData();

	private Date startTime;

	public TaskTriggerData() {
	}

	public TaskTriggerData(Date startTime) {
		this.startTime = startTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TaskTriggerData)) {
			return false;
		}
		Date other = ((TaskTriggerData) o).startTime;
		return startTime == null ? other == null : startTime.equals(other);
	}

	@Override
	public int hashCode() {
		return startTime == null ? 0 : startTime.hashCode();
	}
}
