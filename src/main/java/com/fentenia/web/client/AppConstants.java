/*
 * Declares every text of the help desk client as a no-argument method returning a String;
 * AppGlobal.getAppConstants() makes the implementation once with GWT.create and keeps it. GWT
 * builds that implementation at compile time, taking each text from a localized properties file
 * keyed by the method name and falling back to the @DefaultStringValue given here. The method name
 * is therefore the translation key: renaming one drops its translations, while the order of the
 * methods has no effect.
 */
package com.fentenia.web.client;

import com.google.gwt.i18n.client.Constants;

/**
 * The help desk client's texts (GWT Constants), English defaults. Templates: historySet* take _XXX_, historyChange*
 * _FFF_ and _TTT_, the ticket history lines _WHO_ and _DATE_.
 */
public interface AppConstants extends Constants {

	/**
	 * Texts for actions and their success or failure messages; messages that share words keep
	 * separate keys so each can be translated on its own.
	 */
	@DefaultStringValue("Add Comment")
	String addComment();

	@DefaultStringValue("Failed to add the customer.")
	String addCustomerFailed();

	/**
	 * A general message; addCustomerFailed and customerExist give the more precise texts for a
	 * customer.
	 */
	@DefaultStringValue("Failed to add.")
	String addFailed();

	@DefaultStringValue("Add FAQ")
	String addFaq();

	@DefaultStringValue("The FAQ has been saved.")
	String addFaqSucceed();

	@DefaultStringValue("Add Problem")
	String addProblem();

	@DefaultStringValue("Add Ticket")
	String addTicket();

	@DefaultStringValue("Answer required.")
	String answerRequired();

	@DefaultStringValue("Best answer")
	String bestAnswer();

	@DefaultStringValue("Choose at least one column.")
	String columnRequired();

	@DefaultStringValue("Create Password")
	String createPassword();

	@DefaultStringValue("The customer already exists.")
	String customerExist();

	@DefaultStringValue("Login URL")
	String customerLoginURL();

	@DefaultStringValue("Customer name required.")
	String customerNameRequired();

	@DefaultStringValue("Data source required.")
	String dataSourceRequired();

	/**
	 * date() and txtDate() share the English text Date but are two keys, so a language may word
	 * them differently; the same holds for statusNormal and priorityNormal.
	 */
	@DefaultStringValue("Date")
	String date();

	@DefaultStringValue("Due Date")
	String dueDate();

	@DefaultStringValue("Failed to read the FAQ.")
	String getFAQFailed();

	/**
	 * Templates for a changed ticket field: the old value goes in for _FFF_ and the new one for
	 * _TTT_, so a translation must keep both markers spelled exactly, though it may reorder them.
	 */
	@DefaultStringValue("Assignee changed from _FFF_ to _TTT_")
	String historyChangeAssignTo();

	@DefaultStringValue("Category changed from _FFF_ to _TTT_")
	String historyChangeCategory();

	@DefaultStringValue("CC changed from _FFF_ to _TTT_")
	String historyChangeCc();

	/**
	 * The key names the ticket's creator, shown as its requester, the same word that labelCreator
	 * and historySetRequester use.
	 */
	@DefaultStringValue("Requester changed from _FFF_ to _TTT_")
	String historyChangeCreator();

	@DefaultStringValue("Description changed from _FFF_ to _TTT_")
	String historyChangeDescription();

	@DefaultStringValue("Due date changed from _FFF_ to _TTT_")
	String historyChangeDueDate();

	@DefaultStringValue("From changed from _FFF_ to _TTT_")
	String historyChangeFrom();

	@DefaultStringValue("Group changed from _FFF_ to _TTT_")
	String historyChangeGroup();

	@DefaultStringValue("Linked problem changed from _FFF_ to _TTT_")
	String historyChangeLinkedProblem();

	@DefaultStringValue("Priority changed from _FFF_ to _TTT_")
	String historyChangePriority();

	@DefaultStringValue("Status changed from _FFF_ to _TTT_")
	String historyChangeStatus();

	@DefaultStringValue("Sub-category changed from _FFF_ to _TTT_")
	String historyChangeSubCategory();

	@DefaultStringValue("Subject changed from _FFF_ to _TTT_")
	String historyChangeSubject();

	@DefaultStringValue("Ticket type changed from _FFF_ to _TTT_")
	String historyChangeTicketType();

	@DefaultStringValue("To changed from _FFF_ to _TTT_")
	String historyChangeTo();

	/**
	 * Lines heading a ticket history entry: _WHO_ takes the person and _DATE_ the time of the
	 * action.
	 */
	@DefaultStringValue("_WHO_ commented at _DATE_")
	String historyComment();

	@DefaultStringValue("_WHO_ created the ticket at _DATE_")
	String historyCreateTicket();

	@DefaultStringValue("_WHO_ deleted a comment at _DATE_")
	String historyDeleteComment();

	/**
	 * No _WHO_ marker here or in historySystemAction, since a rule or the system made the change;
	 * a translation must not add one.
	 */
	@DefaultStringValue("A rule changed the ticket at _DATE_")
	String historyRuleAction();

	/**
	 * Templates for a field's value when it is first set, each with one _XXX_ marker for that
	 * value; the fields match the historyChange group, except that the requester is keyed
	 * historySetRequester instead of Creator.
	 */
	@DefaultStringValue("Assignee: _XXX_")
	String historySetAssignTo();

	@DefaultStringValue("Category: _XXX_")
	String historySetCategory();

	@DefaultStringValue("CC: _XXX_")
	String historySetCc();

	@DefaultStringValue("Description: _XXX_")
	String historySetDescription();

	@DefaultStringValue("Due date: _XXX_")
	String historySetDueDate();

	@DefaultStringValue("From: _XXX_")
	String historySetFrom();

	@DefaultStringValue("Group: _XXX_")
	String historySetGroup();

	@DefaultStringValue("Linked problem: _XXX_")
	String historySetLinkedProblem();

	@DefaultStringValue("Priority: _XXX_")
	String historySetPriority();

	@DefaultStringValue("Requester: _XXX_")
	String historySetRequester();

	@DefaultStringValue("Status: _XXX_")
	String historySetStatus();

	@DefaultStringValue("Sub-category: _XXX_")
	String historySetSubCategory();

	@DefaultStringValue("Subject: _XXX_")
	String historySetSubject();

	@DefaultStringValue("Ticket type: _XXX_")
	String historySetTicketType();

	@DefaultStringValue("To: _XXX_")
	String historySetTo();

	@DefaultStringValue("The system changed the ticket at _DATE_")
	String historySystemAction();

	@DefaultStringValue("_WHO_ edited a comment at _DATE_")
	String historyUpdateComment();

	@DefaultStringValue("_WHO_ updated the ticket at _DATE_")
	String historyUpdateTicket();

	/**
	 * A partial success: the customer exists after this message and only its mail set-up failed,
	 * so the text must not say that adding failed.
	 */
	@DefaultStringValue("The customer was added, but its mail could not be set up.")
	String hostedConfigMailFailed();

	/**
	 * invalidSiteAddress, noteEnterSiteAddress and noteSiteAddressRequirement state the same
	 * letters-and-digits rule; a change to the rule needs all three texts changed together.
	 */
	@DefaultStringValue("The site address may hold letters and digits only.")
	String invalidSiteAddress();

	@DefaultStringValue("Invalid URL.")
	String invalidUrl();

	/**
	 * labelA and labelQ hold Answer and Question, the fields that answerRequired and
	 * questionRequired name.
	 */
	@DefaultStringValue("Answer")
	String labelA();

	@DefaultStringValue("Assigned To")
	String labelAssignTo();

	@DefaultStringValue("Category")
	String labelCategory();

	@DefaultStringValue("Created")
	String labelCreateDate();

	@DefaultStringValue("Requester")
	String labelCreator();

	@DefaultStringValue("Customer Name")
	String labelCustomerName();

	@DefaultStringValue("Data Source")
	String labelDataSource();

	@DefaultStringValue("Default Priority")
	String labelDefaultPriority();

	@DefaultStringValue("Description")
	String labelDescription();

	@DefaultStringValue("E-mail")
	String labelEmail();

	@DefaultStringValue("End Date")
	String labelEndDate();

	@DefaultStringValue("Groups")
	String labelGroups();

	@DefaultStringValue("Last Comment By")
	String labelLastCommentBy();

	@DefaultStringValue("Last Modified By")
	String labelLastModifiedBy();

	@DefaultStringValue("Last Modified")
	String labelLastModifiedDate();

	@DefaultStringValue("Organization")
	String labelOrganization();

	@DefaultStringValue("Phone")
	String labelPhone();

	@DefaultStringValue("Priority")
	String labelPriority();

	@DefaultStringValue("Question")
	String labelQ();

	@DefaultStringValue("Registered")
	String labelRegisterDate();

	@DefaultStringValue("Start Date")
	String labelStartDate();

	@DefaultStringValue("Start-up Tab")
	String labelStartupTab();

	@DefaultStringValue("Status")
	String labelStatus();

	@DefaultStringValue("Subject")
	String labelSubject();

	@DefaultStringValue("Technician")
	String labelTechnician();

	/**
	 * Labels for choosing the columns of a ticket or user list; columnRequired is the message when
	 * none is chosen.
	 */
	@DefaultStringValue("Ticket Columns")
	String labelTicketDisplayColumns();

	@DefaultStringValue("Time Zone")
	String labelTimeZone();

	@DefaultStringValue("User Columns")
	String labelUserDisplayColumns();

	@DefaultStringValue("User Name")
	String labelUserName();

	@DefaultStringValue("Role")
	String labelUserRole();

	@DefaultStringValue("Validated")
	String labelValidated();

	@DefaultStringValue("Visible to end users")
	String labelVisibleToUser();

	@DefaultStringValue("(no subject)")
	String noSubject();

	@DefaultStringValue("Note")
	String note();

	@DefaultStringValue("Enter the site address.")
	String noteEnterSiteAddress();

	@DefaultStringValue("Letters and digits only.")
	String noteSiteAddressRequirement();

	@DefaultStringValue("OK")
	String ok();

	@DefaultStringValue("Your password has expired")
	String passwordExpired();

	@DefaultStringValue("Question required.")
	String questionRequired();

	@DefaultStringValue("Repeat yearly")
	String repeatYearly();

	@DefaultStringValue("Reply")
	String reply();

	@DefaultStringValue("Failed to set the password.")
	String resetPasswordFailed();

	@DefaultStringValue("Save as Draft")
	String saveAsDraft();

	@DefaultStringValue("Search Customers")
	String searchCustomer();

	@DefaultStringValue("Signature")
	String signature();

	@DefaultStringValue("Closed")
	String statusClosed();

	@DefaultStringValue("Normal")
	String statusNormal();

	/**
	 * The key says on hold while the English text is Pending; keep the key as it is, since
	 * translations are found by it.
	 */
	@DefaultStringValue("Pending")
	String statusOnhold();

	@DefaultStringValue("Open")
	String statusOpen();

	@DefaultStringValue("Solved")
	String statusSolved();

	@DefaultStringValue("Suspended")
	String statusSuspended();

	@DefaultStringValue("Unverified")
	String statusUnverified();

	@DefaultStringValue("Dashboard")
	String tabDashboard();

	@DefaultStringValue("FAQs")
	String tabFAQs();

	@DefaultStringValue("Preferences")
	String tabPreferences();

	@DefaultStringValue("Report")
	String tabReport();

	@DefaultStringValue("Users")
	String tabUsers();

	/**
	 * The key is timeSpend while the text reads Time Spent; the key must stay as is for the same
	 * reason.
	 */
	@DefaultStringValue("Time Spent")
	String timeSpend();

	@DefaultStringValue("Admin")
	String txtAdmin();

	@DefaultStringValue("Currency")
	String txtCurrency();

	@DefaultStringValue("Date")
	String txtDate();

	@DefaultStringValue("End User")
	String txtEndUser();

	@DefaultStringValue("Enumeration")
	String txtEnumeration();

	@DefaultStringValue("Multi-line Text")
	String txtMultiLineText();

	@DefaultStringValue("Number")
	String txtNumber();

	@DefaultStringValue("Root")
	String txtRoot();

	@DefaultStringValue("Search")
	String txtSearch();

	@DefaultStringValue("Text")
	String txtText();

	@DefaultStringValue("Tickets")
	String txtTickets();

	/**
	 * Four ticket type names; XMLParser only yields type 0 or 1, the Zendesk problem type 3 as 1
	 * and anything else as 0.
	 */
	@DefaultStringValue("Incident")
	String typeIncident();

	@DefaultStringValue("Problem")
	String typeProblem();

	@DefaultStringValue("Request")
	String typeRequest();

	@DefaultStringValue("Task")
	String typeTask();

	/**
	 * AppGlobal.getPriorityLabel returns this for any priority outside 0 to 3, e.g. 4 or -1.
	 */
	@DefaultStringValue("Unknown")
	String unknown();

	@DefaultStringValue("The site address is already used.")
	String urlUsed();

	@DefaultStringValue("Failed to validate the account.")
	String validateAccountFailed();

	/**
	 * The login, registration and password texts follow; unlike the block above they are not in
	 * alphabetical order, which GWT does not need.
	 */
	@DefaultStringValue("Log In")
	String login();

	@DefaultStringValue("Password")
	String labelPassword();

	@DefaultStringValue("New Password")
	String labelNewPassword();

	@DefaultStringValue("Old Password")
	String labelOldPassword();

	@DefaultStringValue("Confirm Password")
	String labelConfirmPassword();

	@DefaultStringValue("Display Name")
	String labelDisplayName();

	@DefaultStringValue("Register")
	String register();

	@DefaultStringValue("Thank you. A mail has been sent to your address: open its link to validate your account.")
	String registerSucceed();

	@DefaultStringValue("Forgot password?")
	String forgotPassword();

	@DefaultStringValue("Send")
	String sendResetMail();

	@DefaultStringValue("A mail with a link to reset your password has been sent.")
	String resetMailSent();

	@DefaultStringValue("Reset Password")
	String resetPassword();

	@DefaultStringValue("Your password has been set. Please log in.")
	String passwordReset();

	@DefaultStringValue("The passwords do not match.")
	String passwordMismatch();

	@DefaultStringValue("User name required.")
	String userNameRequired();

	@DefaultStringValue("No user has this name or e-mail.")
	String userNotFound();

	@DefaultStringValue("The old password is wrong.")
	String wrongOldPassword();

	@DefaultStringValue("Validating...")
	String validating();

	@DefaultStringValue("Your account has been validated.")
	String accountValidated();

	@DefaultStringValue("Your e-mail address has been validated.")
	String emailValidated();

	@DefaultStringValue("Failed to validate the e-mail address.")
	String validateEmailFailed();

	@DefaultStringValue("Welcome")
	String welcome();

	/**
	 * AppGlobal.getPriorityLabel maps priority 0 to priorityLow, 1 to priorityNormal, 2 to
	 * priorityHigh and 3 to priorityUrgent; XMLParser stores the Zendesk priority-id minus one, at
	 * least 0, so a priority-id of 3 shows as High.
	 */
	@DefaultStringValue("Low")
	String priorityLow();

	@DefaultStringValue("Normal")
	String priorityNormal();

	@DefaultStringValue("High")
	String priorityHigh();

	@DefaultStringValue("Urgent")
	String priorityUrgent();

	/**
	 * AppGlobal.handleRequestException puts this before the error for any failure that is not a
	 * ClientException, giving e.g. Error: followed by the exception's text.
	 */
	@DefaultStringValue("Error")
	String error();

	@DefaultStringValue("Customers")
	String tabCustomers();

	@DefaultStringValue("My Tickets")
	String tabMyTickets();

	@DefaultStringValue("Profile")
	String tabProfile();

	@DefaultStringValue("General")
	String tabGeneral();

	@DefaultStringValue("Appearance")
	String tabAppearance();

	@DefaultStringValue("Customer")
	String tabCustomer();

	@DefaultStringValue("Holidays")
	String tabHolidays();

	@DefaultStringValue("Import Users")
	String tabImportUsers();

	@DefaultStringValue("Add")
	String add();

	@DefaultStringValue("Edit")
	String edit();

	@DefaultStringValue("Delete")
	String delete();

	@DefaultStringValue("Remove")
	String remove();

	@DefaultStringValue("View")
	String view();

	@DefaultStringValue("Save")
	String save();

	@DefaultStringValue("Submit")
	String submit();

	@DefaultStringValue("Drafts")
	String drafts();

	/**
	 * Results of a save: draftSaved and settingsSaved on success, saveFailed on failure;
	 * addFaqSucceed covers a saved FAQ.
	 */
	@DefaultStringValue("The draft has been saved.")
	String draftSaved();

	@DefaultStringValue("The settings have been saved.")
	String settingsSaved();

	@DefaultStringValue("Failed to save.")
	String saveFailed();

	@DefaultStringValue("Ticket")
	String ticket();

	@DefaultStringValue("Make FAQ")
	String makeFaq();

	/**
	 * Texts of the user import: a CSV file with a chosen delimiter or a directory as the source,
	 * and three outcomes, all imported, some failed, none imported.
	 */
	@DefaultStringValue("CSV File")
	String csvFile();

	@DefaultStringValue("Delimiter")
	String delimiter();

	@DefaultStringValue("Update existing users")
	String updateExistingUsers();

	@DefaultStringValue("Import CSV")
	String importCsv();

	@DefaultStringValue("Import from Directory")
	String importDirectory();

	@DefaultStringValue("The users have been imported.")
	String importUserSucceed();

	@DefaultStringValue("Some users could not be imported.")
	String importUserPartlyFailed();

	@DefaultStringValue("No user was imported.")
	String importUserFailed();

	@DefaultStringValue("Zendesk Address")
	String zendeskAddress();

	@DefaultStringValue("Views")
	String zendeskViews();

	@DefaultStringValue("Get Views")
	String getViews();

	@DefaultStringValue("Import")
	String importTickets();

	@DefaultStringValue("The import has finished.")
	String importFinished();

	/**
	 * The message for views that could not be read; Client turns any answer other than HTTP 200
	 * into an IOException, one way such a read fails.
	 */
	@DefaultStringValue("Could not read the views of this Zendesk.")
	String zendeskFailed();
}
