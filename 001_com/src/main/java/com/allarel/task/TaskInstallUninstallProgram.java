package com.allarel.task;

import java.io.Serializable;

/**
 * A task that installs or uninstalls a program.
 */
public class TaskInstallUninstallProgram implements Serializable {
	private static final long serialVersionUID = 1L;

	public TaskInstallUninstallProgram() {
	}
}
