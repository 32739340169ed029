/*
 * Provides the wizard's schedule step: a required radio choice between running now and running
 * once, with a SchedulerSettingsBoxOnce for the once time. A Change listener on the group shows
 * the box only when once is chosen. The constructor and setTaskTriggerData fire that event
 * themselves, so the box's visibility matches the selection they set. getTriggerData maps the
 * choice back to TaskTriggerData.NOW or the box's trigger, and checkFields checks the choice
 * before onFinish reads it.
 */
package com.allarel.web.client.install;

import com.allarel.task.TaskTriggerData;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.SchedulerSettingsBox;
import com.allarel.web.client.SchedulerSettingsBoxOnce;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.Events;
import com.extjs.gxt.ui.client.event.FieldEvent;
import com.extjs.gxt.ui.client.event.Listener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;

class SoftwareScheduleSettingPanel extends ContentPanel {
    private final InstallSoftwareWizardPanel wizard;
    private Radio _runNowRadio = new Radio();
    private Radio _onceRadio = new Radio();

    private RadioGroup _runningModeRadioGroup = new RadioGroup();
    /**
     * The box is always added to the panel; the radio choice controls only whether it is visible.
     */
    private SchedulerSettingsBox _schedulerSettingBox = new SchedulerSettingsBoxOnce();

    public SoftwareScheduleSettingPanel(InstallSoftwareWizardPanel wizard) {
        this.wizard = wizard;
        setBodyStyle("padding:10px");
        setHeadingHtml(AppGlobal.getConstants().configure_scheduler());
        setStyleName("scheduler-settings");

        _runNowRadio.setBoxLabel(AppGlobal.getConstants().run_now());
        _runNowRadio.setValue(true);
        _onceRadio.setBoxLabel(AppGlobal.getConstants().once());

        _runningModeRadioGroup.setOrientation(Style.Orientation.VERTICAL);
        _runningModeRadioGroup.setHideLabel(true);
        _runningModeRadioGroup.setHeight(150);
        _runningModeRadioGroup.setStyleAttribute("overflow", "hidden");
        _runningModeRadioGroup.add(_runNowRadio);
        _runningModeRadioGroup.add(_onceRadio);
        _runningModeRadioGroup.setSelectionRequired(true);


        // 仅在选择"一次"时显示调度设置
        _runningModeRadioGroup.addListener(Events.Change, new Listener<FieldEvent>() {
            public void handleEvent(FieldEvent be) {
                // Compares by identity with the group's selected Radio, so the box shows only
                // while _onceRadio itself is selected.
                _schedulerSettingBox.setVisible(_runningModeRadioGroup.getValue() == _onceRadio);
                _schedulerSettingBox.layout();

            }

        });
        add(_runningModeRadioGroup);
        add(_schedulerSettingBox);

        // Fires Change once so the box starts hidden, matching the default run now selection.
        _runningModeRadioGroup.fireEvent(Events.Change, new FieldEvent(_runningModeRadioGroup));

        layout();

    }

    public void setTaskTriggerData(TaskTriggerData taskTriggerData) {
        // A trigger with a start time selects once and shows its time in the box; none selects run now.
        if (taskTriggerData != null && !TaskTriggerData.NOW.equals(taskTriggerData)) {
            _schedulerSettingBox.setTriggerData(taskTriggerData);
            _runningModeRadioGroup.setValue(_onceRadio);
        } else {
            _runningModeRadioGroup.setValue(_runNowRadio);
        }
        // Fired explicitly so the box's visibility follows the radio that was just set, as in the
        // constructor.
        _runningModeRadioGroup.fireEvent(Events.Change, new FieldEvent(_runningModeRadioGroup));
    }

    /**
     * 得到触发器
     */
    public TaskTriggerData getTriggerData() {
        // Run now returns the shared NOW constant; any other selection falls through to the box,
        // since once is the only other choice.
        if (_runNowRadio == _runningModeRadioGroup.getValue()) {
            return TaskTriggerData.NOW;
        }
        return _schedulerSettingBox.getTriggerData();
    }

    /**
     * 检查调度设置
     */
    public boolean checkFields() {
        // With no selection, the user gets an alert and the step fails.
        if (_runningModeRadioGroup == null || _runningModeRadioGroup.getValue() == null) {
            MessageBox.alert(AppGlobal.getConstants().error(), AppGlobal.getConstants().configure_schedule(), null);
            return false;
        }
        // Run now passes without checking the box. With once selected, the result is the box's own
        // check, so once plus an invalid time returns false.
        return (_onceRadio != _runningModeRadioGroup.getValue() || _schedulerSettingBox.checkFields());

    }


}
