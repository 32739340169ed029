/*
 * GWT.create builds the implementation. Each DefaultStringValue is the text used when no localized
 * properties file overrides it. Because this extends ConstantsWithLookup, getString(name) returns
 * the constant whose method has that name. AbstractHomePanel uses that to label its rows by the
 * keys the role panels list, so a method name must match its key exactly. A renamed method makes
 * getString throw MissingResourceException for that key.
 */
package com.vellelor.web.client;

import com.google.gwt.i18n.client.ConstantsWithLookup;

/**
 * The home page's texts: the tabs, header links and About window of VelleLor, then the home panels' boxes, whose
 * summary and account rows are looked up by the key the service gives them (getString).
 */
public interface HomeConstants extends ConstantsWithLookup {
    @DefaultStringValue("Home")
    String tabHome();
    @DefaultStringValue("Dashboard")
    String tabDashboard();
    @DefaultStringValue("Customers")
    String tabCustomers();
    @DefaultStringValue("Preferences")
    String tabPreferences();
    @DefaultStringValue("My Tickets")
    String tabMyTickets();
    @DefaultStringValue("FAQs")
    String tabFAQs();
    @DefaultStringValue("Profile")
    String tabProfile();
    @DefaultStringValue("Tickets")
    String tabTickets();
    @DefaultStringValue("Report")
    String tabReport();
    @DefaultStringValue("Users")
    String tabUsers();
    @DefaultStringValue("Contact Us")
    String contactUs();
    @DefaultStringValue("About")
    String about();
    @DefaultStringValue("Logout")
    String logout();
    @DefaultStringValue("Product")
    String product();
    @DefaultStringValue("Vendor")
    String vendor();
    @DefaultStringValue("Version")
    String version();
    @DefaultStringValue("Build")
    String build();
    /**
     * Besides the About window, edition, expire and maxNumberOfStaff are also looked up as
     * account-row keys in the hosted edition.
     */
    @DefaultStringValue("Edition")
    String edition();
    @DefaultStringValue("Licensed MSP Edition")
    String licensedMspEdition();
    @DefaultStringValue("Max number of staff")
    String maxNumberOfStaff();
    @DefaultStringValue("MSP Trial Edition")
    String mspTrialEdition();
    @DefaultStringValue("Expires")
    String expire();
    @DefaultStringValue("Licensed Standard Edition")
    String licensedStandardEdition();
    @DefaultStringValue("Free Edition")
    String freeEdition();
    @DefaultStringValue("About")
    String aboutHelpdesk();
    @DefaultStringValue("OK")
    String ok();

    // home panels
    @DefaultStringValue("News")
    String news();
    @DefaultStringValue("No news.")
    String noNews();
    @DefaultStringValue("Summary")
    String summary();
    /**
     * This is the heading of the box that holds the customer's facts.
     */
    @DefaultStringValue("Account")
    String account();
    /**
     * Open through unassigned match, by method name, the summary keys of the agent panel. The
     * end-user panel uses the first four.
     */
    @DefaultStringValue("Open")
    String open();
    @DefaultStringValue("On hold")
    String onHold();
    @DefaultStringValue("Resolved")
    String resolved();
    @DefaultStringValue("Closed")
    String closed();
    @DefaultStringValue("Overdue")
    String overdue();
    @DefaultStringValue("Due today")
    String dueToday();
    @DefaultStringValue("Created today")
    String createdToday();
    @DefaultStringValue("Assigned to me")
    String assignedToMe();
    @DefaultStringValue("Unassigned")
    String unassigned();
    /**
     * Customers through users are the root's summary keys.
     */
    @DefaultStringValue("Customers")
    String customers();
    @DefaultStringValue("Free")
    String freeCustomers();
    @DefaultStringValue("Professional")
    String professionalCustomers();
    @DefaultStringValue("Enterprise")
    String enterpriseCustomers();
    @DefaultStringValue("Trial")
    String trialCustomers();
    @DefaultStringValue("Tickets")
    String tickets();
    @DefaultStringValue("Users")
    String users();
    /**
     * Name through email are the account fact keys. The end-user panel shows only name and site.
     */
    @DefaultStringValue("Name")
    String name();
    @DefaultStringValue("Site")
    String site();
    @DefaultStringValue("Created")
    String created();
    @DefaultStringValue("Domains")
    String domains();
    @DefaultStringValue("Storage used (MB)")
    String storage();
    @DefaultStringValue("Company")
    String company();
    @DefaultStringValue("E-mail")
    String email();
}
