/*
 * Drives a four-step wizard that creates or edits a software install/uninstall deployment: general
 * info, install/uninstall settings, targets, then schedule. The constructors build the four step
 * panels, register them as cards under the STEPS ids and show the first one. The edit constructor
 * then loads an existing Deployment into those panels. onNext checks the current step before
 * moving on and sets the separator heading from HEADERS. onFinish checks the schedule, writes
 * every panel's values into the shared _deployment and sends it to the task service, which reports
 * back through the two abstract hooks.
 */
package com.allarel.web.client.install;

import com.common.client.ui.LogoutCallback;
import com.allarel.task.Deployment;
import com.allarel.task.TaskTriggerData;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.ConfigTargetsPanel;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.WizardPanel;
import com.allarel.web.client.task.TaskGeneralInfoPanel;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;
import com.google.gwt.user.client.ui.Image;

import java.util.ArrayList;
import java.util.List;

public abstract class InstallSoftwareWizardPanel extends WizardPanel {
    private TaskGeneralInfoPanel _firstInfoPanel;
    private ConfigTargetsPanel _targetsPanel;
    private SoftwareScheduleSettingPanel _schedulerSettingsPanel;
    private InstallUninstallSettingPanel _installUninstallSettingPanel;

    /**
     * Card ids in wizard order. HEADERS must keep the same length and order, because both arrays
     * are read with the same index.
     */
    private static final String[] STEPS = new String[]{"taskGeneralInfo", "installUninstallSettingPanel", "ConfigTargets", "ConfigScheduler"};
    private static final String[] HEADERS = new String[]{
            AppGlobal.getConstants().basic_info(),
            AppGlobal.getConstants().deploy_software(),
            AppGlobal.getConstants().configure_target(),
            AppGlobal.getConstants().configure_scheduler()};

    /**
     * Starts as a new Deployment and is replaced only by a non-null one given to the edit
     * constructor; onFinish fills whichever instance is held.
     */
    private Deployment _deployment = new Deployment();

    public InstallSoftwareWizardPanel() {
        super();
        // initPanel must run before buildUI, because buildUI adds the step panels that initPanel
        // creates; in the other order the cards would be null.
        initPanel();
        buildUI();
    }

    public InstallSoftwareWizardPanel(String heading) {
        super();
        if (heading != null) {
            setHeadingHtml(heading);
        }
        initPanel();
        buildUI();
    }

    private void buildUI() {
        setHeader(createHeadPanel(), 80);

        addCard(STEPS[0], _firstInfoPanel);
        addCard(STEPS[1], _installUninstallSettingPanel);
        addCard(STEPS[2], _targetsPanel);
        addCard(STEPS[3], _schedulerSettingsPanel);
        showCard(STEPS[0]);
    }

    public InstallSoftwareWizardPanel(String heading, Deployment deployment) {
        // Runs the full build first, so every step panel exists before the deployment's values are
        // pushed into it. A null deployment keeps the fresh one and leaves the panels empty.
        this(heading);

        if (deployment != null) {
            this._deployment = deployment;
            _firstInfoPanel.setDeployName(_deployment.getName());
            _firstInfoPanel.setDescription(_deployment.getDescription());

            // Only the first task is loaded, so a deployment must hold at least one task; onFinish
            // later writes back a list with a single task.
            _installUninstallSettingPanel.initData(_deployment.getTasks().get(0));
            _targetsPanel.setTaskTarget(_deployment.getTargets());
            _schedulerSettingsPanel.setTaskTriggerData(_deployment.getTriggerData());
        }
    }

    private void initPanel() {
        ContentPanel wizardWrapperPanel = new ContentPanel();
        wizardWrapperPanel.setStyleName("task-general-info-panel");
        wizardWrapperPanel.setBodyBorder(false);
        wizardWrapperPanel.setBorders(false);
        wizardWrapperPanel.setHeadingHtml(AppGlobal.getConstants().basic_info());
        // The wrapper becomes the separator whose heading onNext and onPrevious change. Both cast
        // it back to ContentPanel, so it must stay one.
        setSeparator(wizardWrapperPanel);
        _firstInfoPanel = new TaskGeneralInfoPanel();
        _firstInfoPanel.setHeight(400);
        _firstInfoPanel.setBodyBorder(false);
        _firstInfoPanel.setHeaderVisible(false);
        _installUninstallSettingPanel = new InstallUninstallSettingPanel();
        _installUninstallSettingPanel.setHeight(400);
        _installUninstallSettingPanel.setScrollMode(Style.Scroll.AUTOY);
        _targetsPanel = new ConfigTargetsPanel();
        _targetsPanel.setHeight(360);
        _targetsPanel.setBodyBorder(false);
        _targetsPanel.setHeaderVisible(false);
        _schedulerSettingsPanel = new SoftwareScheduleSettingPanel(this);
        _schedulerSettingsPanel.setBodyBorder(false);
        _schedulerSettingsPanel.setHeaderVisible(false);
        _schedulerSettingsPanel.setHeight(400);
        _schedulerSettingsPanel.setScrollMode(Style.Scroll.AUTOY);
    }

    private ContentPanel createHeadPanel() {
        ContentPanel headerPanel = new ContentPanel();
        headerPanel.setHeaderVisible(false);
        headerPanel.setBodyBorder(false);
        headerPanel.setLayout(new RowLayout());
        headerPanel.setStyleName("wizard-config-header");
        HorizontalPanel imageTitle = new HorizontalPanel();
        Image image = new Image();
        image.setUrl("./img/tools/msi.gif");
        imageTitle.add(image);
        LabelField title = new LabelField(AppGlobal.getConstants().install_or_un_install_software());
        title.setStyleName("wizard-config-header-label");
        imageTitle.add(title);
        headerPanel.add(imageTitle);
        LabelField message = new LabelField("");
        headerPanel.add(message);
        HorizontalPanel panel = new HorizontalPanel();
        panel.setStyleName("wizard-config-header-description");
        headerPanel.add(panel);
        return headerPanel;
    }

    public void init() {
    }

    /**
     * Called from the addDeploy callback when the service replies "succeed"; subclasses decide
     * what follows.
     */
    public abstract void doOnSucceeded();

    /**
     * Called for any other service reply.
     */
    public abstract void doOnFailed();


    public void onPrevious(String currentStepId) {
        // Finds currentStepId in STEPS and shows the header at the same index; an id that is not
        // in STEPS leaves the heading unchanged.
        for (int i = 0; i < STEPS.length; i++) {
            if (currentStepId.equals(STEPS[i])) {
                ((ContentPanel) getSeparator()).setHeadingHtml(HEADERS[i]);
                break;
            }
        }
    }

    public boolean onNext(String currentStepId) {
        int index = -1;
        boolean check = false;
        // Each branch picks the next step's index and the current panel's check. From
        // installUninstallSettingPanel, for example, index becomes 2, and if validate passes the
        // heading becomes HEADERS[2] and the ConfigTargets card is shown. From ConfigScheduler or
        // an unknown id, index stays -1 and check stays false, so nothing moves and false is
        // returned.
        if (STEPS[0].equals(currentStepId)) {
            index = 1;
            check = _firstInfoPanel.checkFields();
        } else if (STEPS[1].equals(currentStepId)) {
            index = 2;
            check = _installUninstallSettingPanel.validate();
        } else if (STEPS[2].equals(currentStepId)) {
            index = 3;
            check = _targetsPanel.checkFields();
        }
        if (index != -1 && check) {
            ((ContentPanel) getSeparator()).setHeadingHtml(HEADERS[index]);
            showCard(STEPS[index]);
        }
        return check;
    }

    /**
     * Fills the existing deployment in place, so data loaded in the constructor and not set here
     * carries over. Returns true as soon as the request is sent; the result arrives later through
     * doOnSucceeded or doOnFailed.
     */
    public boolean onFinish(String currentStepId) {
        // Earlier steps were checked by onNext, so only the schedule is checked here, and a failed
        // check returns before the deployment is touched.
        if (!_schedulerSettingsPanel.checkFields()) {
            return false;
        }

        String deployName = _firstInfoPanel.getDeployName();
        String description = _firstInfoPanel.getDescription();
        TaskTriggerData triggerData = _schedulerSettingsPanel.getTriggerData();

        _deployment.setType((short) 2);
        _deployment.setName(deployName);
        _deployment.setDescription(description);
        // A fresh single-task list replaces the stored tasks, so any tasks after the first in a
        // loaded deployment are dropped on save.
        List tmpTask = new ArrayList<>();
        tmpTask.add(_installUninstallSettingPanel.getTask());
        _deployment.setTasks(tmpTask);
        _deployment.setTriggerData(triggerData);
        List taskTargets = new ArrayList<>();
        taskTargets.addAll(_targetsPanel.getTargets());
        _deployment.setTargets(taskTargets);

        ServiceProvider.getInstance().getTaskService().addDeploy(_deployment, new LogoutCallback<String>() {
            @Override
            public void doSuccess(String retval) {
                // Only the exact string "succeed" counts as success; any other reply, null
                // included, goes to doOnFailed.
                if ("succeed".equals(retval)) {
                    doOnSucceeded();
                } else {
                    doOnFailed();
                }
            }
        });

        return true;
    }
}
