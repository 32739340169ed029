package com.fentenia.web.client.customer;

import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.FAQPanel;
import com.fentenia.web.client.comm.MainPanelBase;
import com.fentenia.web.client.tech.PrefGlobalGeneralPanel;
import com.fentenia.web.client.tech.PreferencesPanel;

/**
 * The main panel of a customer's administrator (role 1): FAQs, and the preferences: the personal ones, then the
 * customer's (general, holidays) and the user import.
 */
public class MainPanel extends MainPanelBase {

	public MainPanel() {
		super(AppGlobal.getAppConstants().txtAdmin());
		faqPanel = new FAQPanel(true);
		addTab(AppGlobal.getAppConstants().tabFAQs(), faqPanel, "faqs", "t_faq");
		PreferencesPanel prefs = new PreferencesPanel();
		prefs.addPref(AppGlobal.getAppConstants().tabCustomer(), new PrefGlobalGeneralPanel());
		prefs.addPage(AppGlobal.getAppConstants().tabHolidays(), new HolidayPanel());
		prefs.addPage(AppGlobal.getAppConstants().tabImportUsers(), new UserImportPanel());
		addTab(AppGlobal.getAppConstants().tabPreferences(), prefs, "preferences", "t_pref");
	}
}
