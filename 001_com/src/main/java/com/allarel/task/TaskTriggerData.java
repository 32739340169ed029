package com.allarel.task;

import java.io.Serializable;

/**
 * When a deployment runs.
 */
public class TaskTriggerData implements Serializable {
	private static final long serialVersionUID = 1L;

	public TaskTriggerData() {
	}
}
