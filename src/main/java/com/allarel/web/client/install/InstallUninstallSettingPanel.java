/*
 * Edits the install/uninstall part of a deployment. initData copies a TaskInstallUninstallProgram
 * into two radio buttons and two text fields, validate checks that a program is given and alerts
 * if not, and getTask builds a new task from the fields. The install radio starts checked, which
 * matches the task class's default.
 */
package com.allarel.web.client.install;

import com.allarel.task.TaskInstallUninstallProgram;
import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextField;

/**
 * Whether the deployment installs or uninstalls, the program (required) and its arguments.
 */
class InstallUninstallSettingPanel extends ContentPanel {
	private final Radio install = new Radio();
	private final Radio uninstall = new Radio();
	private final TextField<String> program = new TextField<String>();
	private final TextField<String> arguments = new TextField<String>();

	public InstallUninstallSettingPanel() {
		setHeaderVisible(false);
		setBodyBorder(false);
		FormPanel form = new FormPanel();
		form.setHeaderVisible(false);
		form.setBodyBorder(false);
		install.setBoxLabel(AppGlobal.getConstants().install());
		install.setValue(true);
		uninstall.setBoxLabel(AppGlobal.getConstants().uninstall());
		// Grouping the radios makes them exclusive, so checking one clears the other.
		RadioGroup action = new RadioGroup();
		action.setHideLabel(true);
		action.add(install);
		action.add(uninstall);
		program.setFieldLabel(AppGlobal.getConstants().program());
		program.setName("program");
		arguments.setFieldLabel(AppGlobal.getConstants().arguments());
		arguments.setName("arguments");
		form.add(action);
		form.add(program);
		form.add(arguments);
		add(form);
	}

	public void initData(TaskInstallUninstallProgram task) {
		install.setValue(task.isInstall());
		// Both radios are set explicitly, so the pair matches the task whichever one was checked
		// before.
		uninstall.setValue(!task.isInstall());
		program.setValue(task.getProgram());
		arguments.setValue(task.getArguments());
	}

	public boolean validate() {
		String value = program.getValue();
		// A program of only whitespace counts as empty, yet getTask stores the program untrimmed.
		if (value == null || value.trim().length() == 0) {
			MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getConstants().program_required(), null);
			return false;
		}
		return true;
	}

	public TaskInstallUninstallProgram getTask() {
		TaskInstallUninstallProgram task = new TaskInstallUninstallProgram();
		// Only the install radio is read; uninstall is taken as its negation, so false means
		// uninstall.
		task.setInstall(install.getValue().booleanValue());
		task.setProgram(program.getValue());
		task.setArguments(arguments.getValue());
		return task;
	}
}
