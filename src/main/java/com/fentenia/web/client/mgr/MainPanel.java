package com.fentenia.web.client.mgr;

import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.MainPanelBase;
import com.fentenia.web.client.tech.PreferencesPanel;

/** The main panel of the root of the server (the MSP root) (role 0): its customers and the personal preferences. */
public class MainPanel extends MainPanelBase {

	public MainPanel() {
		super(AppGlobal.getAppConstants().txtRoot());
		addTab(AppGlobal.getAppConstants().tabCustomers(), new CustomersPanel(), "customers");
		addTab(AppGlobal.getAppConstants().tabPreferences(), new PreferencesPanel(), "preferences", "t_pref");
	}
}
