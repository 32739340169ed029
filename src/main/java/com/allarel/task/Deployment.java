/*
 * Holds a deployment's status, type, name, description, tasks, targets and trigger as plain
 * fields, each with a getter and setter that add no checks, so unset fields stay zero or null.
 */
package com.allarel.task;

import java.io.Serializable;
import java.util.List;

/**
 * A deployment of tasks to a customer's computers (deployment_t): its tasks, the device ids of its
 * targets and its trigger.
 */
public class Deployment implements Serializable {
	/**
	 * Fixed so serialized instances keep deserializing while the field layout is compatible;
	 * changing it rejects previously serialized forms.
	 */
	private static final long serialVersionUID = 1L;

	private int status;
	private short type;
	private String name;
	private String description;
	private List<TaskInstallUninstallProgram> tasks;
	private List<Long> targets;
	private TaskTriggerData triggerData;

	public Deployment() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<TaskInstallUninstallProgram> getTasks() {
		return tasks;
	}

	public void setTasks(List<TaskInstallUninstallProgram> tasks) {
		this.tasks = tasks;
	}

	public List<Long> getTargets() {
		return targets;
	}

	/**
	 * Stores the caller's list itself, so later changes to it show through getTargets.
	 */
	public void setTargets(List<Long> targets) {
		this.targets = targets;
	}

	public TaskTriggerData getTriggerData() {
		return triggerData;
	}

	public void setTriggerData(TaskTriggerData triggerData) {
		this.triggerData = triggerData;
	}
}
