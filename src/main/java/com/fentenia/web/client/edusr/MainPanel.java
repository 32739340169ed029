package com.fentenia.web.client.edusr;

import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.FAQPanel;
import com.fentenia.web.client.comm.MainPanelBase;

/** The main panel of an end user (role 3): its tickets and profile (pages of the end-user portal) and the FAQs to read. */
public class MainPanel extends MainPanelBase {

	public MainPanel() {
		super(AppGlobal.getAppConstants().txtEndUser());
		addTab(AppGlobal.getAppConstants().tabMyTickets(), null, "myTickets").setUrl("eduser/ticket.do");
		addTab(AppGlobal.getAppConstants().tabFAQs(), new FAQPanel(false), "faqs", "t_faq");
		addTab(AppGlobal.getAppConstants().tabProfile(), null, "profile").setUrl("eduser/profile.do");
	}
}
