package com.allarel.task;

import java.io.Serializable;

/**
 * When a deployment runs.
 */
public class TaskTriggerData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The trigger of a deployment that runs at once. */
	public static final TaskTriggerData NOW = new TaskTriggerData();

	public TaskTriggerData() {
	}
}
