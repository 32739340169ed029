package com.allarel.web.client;

import com.allarel.task.TaskTriggerData;
import com.extjs.gxt.ui.client.widget.LayoutContainer;

/**
 * The settings of one kind of schedule, read into and out of a deployment's trigger.
 */
public abstract class SchedulerSettingsBox extends LayoutContainer {

	public abstract void setTriggerData(TaskTriggerData triggerData);

	public abstract TaskTriggerData getTriggerData();

	/** Whether the settings make a trigger; else the user is told what is missing. */
	public abstract boolean checkFields();
}
