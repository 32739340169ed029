/*
 * Declares the desktop's display texts as a GWT Constants interface. Each method returns the text
 * of its annotation unless a properties file for the user's locale gives another text under the
 * method's name. Screens read one shared instance through AppGlobal.getConstants(), which creates
 * it with GWT.create.
 */
package com.allarel.web.client;

import com.google.gwt.i18n.client.Constants;

/**
 * The texts of the desktop (English by default).
 */
public interface AppConstants extends Constants {
	@DefaultStringValue("Name") String name();
	@DefaultStringValue("Domain") String domain();
	@DefaultStringValue("Memory") String memory();
	@DefaultStringValue("Model") String model();
	@DefaultStringValue("Type") String type();
	@DefaultStringValue("Manufacturer") String manufacturer();
	@DefaultStringValue("Computer") String computer();
	@DefaultStringValue("MAC") String mac();
	/**
	 * The key is number_of_items while the English text is "Count", so a translation must be filed
	 * under the method name, not under the text.
	 */
	@DefaultStringValue("Count") String number_of_items();
	@DefaultStringValue("Status") String status();
	@DefaultStringValue("Description") String description();
	@DefaultStringValue("Height") String height();
	@DefaultStringValue("Width") String width();
	@DefaultStringValue("Version") String version();
	@DefaultStringValue("Family") String family();
	@DefaultStringValue("Product") String product();
	/**
	 * Not the same key as configure_schedule below, although the names differ only in their
	 * endings: this one is a short title, that one a full sentence.
	 */
	@DefaultStringValue("Configure the schedule") String configure_scheduler();
	@DefaultStringValue("Run now") String run_now();
	@DefaultStringValue("Once") String once();
	@DefaultStringValue("Error") String error();
	@DefaultStringValue("Choose when the deployment runs.") String configure_schedule();
	@DefaultStringValue("Choose the target computers") String configure_target();
	@DefaultStringValue("Software to install or uninstall") String deploy_software();
	@DefaultStringValue("Basic information") String basic_info();
	@DefaultStringValue("Install or uninstall software") String install_or_un_install_software();
	@DefaultStringValue("Inventory search") String inventory_search();
	@DefaultStringValue("Value") String value();
	@DefaultStringValue("(all)") String all();
	@DefaultStringValue("Search") String search();
	@DefaultStringValue("Alerts in the last week") String alerts();
	@DefaultStringValue("Deployment name") String deploy_name();
	@DefaultStringValue("Enter the name of the deployment.") String deploy_name_required();
	@DefaultStringValue("Install") String install();
	@DefaultStringValue("Uninstall") String uninstall();
	@DefaultStringValue("Program") String program();
	@DefaultStringValue("Enter the program to install or uninstall.") String program_required();
	@DefaultStringValue("Arguments") String arguments();
	/**
	 * The *_required texts are alerts from the checks: target_required from
	 * ConfigTargetsPanel.checkFields, program_required from InstallUninstallSettingPanel.validate
	 * and start_date_required from SchedulerSettingsBoxOnce.checkFields.
	 */
	@DefaultStringValue("Choose at least one computer.") String target_required();
	@DefaultStringValue("Date") String start_date();
	@DefaultStringValue("Time") String start_time();
	@DefaultStringValue("Enter the date of the run.") String start_date_required();
	@DefaultStringValue("Previous") String previous();
	@DefaultStringValue("Next") String next();
	@DefaultStringValue("Finish") String finish();
	/**
	 * Desktop.openWizard shows deploy_saved in an info box after hiding the wizard window, and
	 * deploy_failed in an alert while the window stays open.
	 */
	@DefaultStringValue("The deployment is saved.") String deploy_saved();
	@DefaultStringValue("The deployment could not be saved.") String deploy_failed();
}
