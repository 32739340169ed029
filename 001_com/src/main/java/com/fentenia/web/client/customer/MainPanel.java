package com.fentenia.web.client.customer;

import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.MainPanelBase;

/** The main panel of a customer's administrator (role 1): the screens of the role go into its tabs. */
public class MainPanel extends MainPanelBase {

	public MainPanel() {
		super(AppGlobal.getAppConstants().txtAdmin());
	}
}
