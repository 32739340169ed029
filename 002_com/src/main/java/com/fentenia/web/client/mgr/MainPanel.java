package com.fentenia.web.client.mgr;

import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.MainPanelBase;

/** The main panel of the root of the server (the MSP root) (role 0): its customers. */
public class MainPanel extends MainPanelBase {

	public MainPanel() {
		super(AppGlobal.getAppConstants().txtRoot());
		addTab(AppGlobal.getAppConstants().tabCustomers(), new CustomersPanel(), "customers");
	}
}
