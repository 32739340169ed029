package com.allarel.task;

import java.io.Serializable;

/**
 * A task that installs or uninstalls a program: the installer (or the installed program) and its
 * command line arguments.
 */
public class TaskInstallUninstallProgram implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean install = true;
	private String program;
	private String arguments;

	public TaskInstallUninstallProgram() {
	}

	public boolean isInstall() {
		return install;
	}

	public void setInstall(boolean install) {
		this.install = install;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}
}
