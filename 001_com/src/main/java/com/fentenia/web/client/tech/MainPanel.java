package com.fentenia.web.client.tech;

import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.MainPanelBase;

/** The main panel of a technician (role 2): the screens of the role go into its tabs. */
public class MainPanel extends MainPanelBase {

	public MainPanel() {
		super(AppGlobal.getAppConstants().labelTechnician());
	}
}
