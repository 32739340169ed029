package com.fentenia.web.client.edusr;

import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.MainPanelBase;

/** The main panel of an end user (role 3): the screens of the role go into its tabs. */
public class MainPanel extends MainPanelBase {

	public MainPanel() {
		super(AppGlobal.getAppConstants().txtEndUser());
	}
}
