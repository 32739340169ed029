package com.fentenia.web.client.tech;

import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.FAQPanel;
import com.fentenia.web.client.comm.MainPanelBase;

/** The main panel of a technician (role 2): FAQs and the personal preferences. */
public class MainPanel extends MainPanelBase {

	public MainPanel() {
		super(AppGlobal.getAppConstants().labelTechnician());
		faqPanel = new FAQPanel(true);
		addTab(AppGlobal.getAppConstants().tabFAQs(), faqPanel, "faqs", "t_faq");
		addTab(AppGlobal.getAppConstants().tabPreferences(), new PreferencesPanel(), "preferences", "t_pref");
	}
}
