/*
 * Builds a form with a one-line name field and a multi-line description field, and lets the caller
 * fill and read both; checkFields guards the name before the values are used.
 */
package com.allarel.web.client.task;

import com.allarel.web.client.AppGlobal;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;

/**
 * The name and the description of a deployment; the name is required.
 */
public class TaskGeneralInfoPanel extends ContentPanel {
	private final TextField<String> deployName = new TextField<String>();
	private final TextArea description = new TextArea();

	public TaskGeneralInfoPanel() {
		FormPanel form = new FormPanel();
		form.setHeaderVisible(false);
		form.setBodyBorder(false);
		deployName.setFieldLabel(AppGlobal.getConstants().deploy_name());
		deployName.setName("deployName");
		description.setFieldLabel(AppGlobal.getConstants().description());
		description.setName("description");
		form.add(deployName);
		form.add(description);
		add(form);
	}

	public void setDeployName(String name) {
		deployName.setValue(name);
	}

	public String getDeployName() {
		return deployName.getValue();
	}

	public void setDescription(String text) {
		description.setValue(text);
	}

	public String getDescription() {
		return description.getValue();
	}

	/**
	 * Fails and shows an alert when the name is null or blank once trimmed, so "   " becomes ""
	 * and is refused; the description is never checked, so an empty one passes.
	 */
	public boolean checkFields() {
		String name = getDeployName();
		if (name == null || name.trim().length() == 0) {
			MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getConstants().deploy_name_required(), null);
			return false;
		}
		return true;
	}
}
