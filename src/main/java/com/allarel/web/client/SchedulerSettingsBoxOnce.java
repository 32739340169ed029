/*
 * Edits a one-time trigger as a date field and a time field. setTriggerData splits a trigger's
 * start time into the two fields, and getTriggerData joins them into a new TaskTriggerData.
 * checkFields must pass first, because getTriggerData reads the date without a null check.
 */
package com.allarel.web.client;

import com.allarel.task.TaskTriggerData;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.Time;
import com.extjs.gxt.ui.client.widget.form.TimeField;

import java.util.Date;

/**
 * A schedule that runs once, on a date at a time of day (midnight when no time is chosen).
 */
public class SchedulerSettingsBoxOnce extends SchedulerSettingsBox {
	private final DateField date = new DateField();
	private final TimeField time = new TimeField();

	public SchedulerSettingsBoxOnce() {
		FormPanel form = new FormPanel();
		form.setHeaderVisible(false);
		form.setBodyBorder(false);
		date.setFieldLabel(AppGlobal.getConstants().start_date());
		time.setFieldLabel(AppGlobal.getConstants().start_time());
		date.setName("startDate");
		time.setName("startTime");
		form.add(date);
		form.add(time);
		add(form);
	}

	@SuppressWarnings("deprecation")
	public void setTriggerData(TaskTriggerData triggerData) {
		// A null trigger, or one without a start time such as TaskTriggerData.NOW, clears both
		// fields.
		Date start = triggerData == null ? null : triggerData.getStartTime();
		date.setValue(start);
		// findModel picks the time-list entry for the start's hour and minute in local time.
		time.setValue(start == null ? null : time.findModel(start.getHours(), start.getMinutes()));
	}

	@SuppressWarnings("deprecation")
	public TaskTriggerData getTriggerData() {
		// Copies the date, so that setHours and setMinutes below leave the field's own value
		// unchanged.
		Date start = new Date(date.getValue().getTime());
		Time t = time.getValue();
		// Without a time the run starts at midnight: a date with time 14:30 gives 14:30 that day,
		// and the same date with no time gives 00:00.
		start.setHours(t == null ? 0 : t.getHour());
		start.setMinutes(t == null ? 0 : t.getMinutes());
		return new TaskTriggerData(start);
	}

	public boolean checkFields() {
		if (date.getValue() == null) {
			MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getConstants().start_date_required(), null);
			return false;
		}
		return true;
	}
}
