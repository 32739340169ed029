package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style.LayoutRegion;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * The window-filling panel a signed-in user lands on: a header with the customer's title and the user, and the tabs
 * of the role's screens (added by each role's MainPanel).
 */
public abstract class MainPanelBase extends Viewport {
	protected final TabPanel tabs = new TabPanel();

	protected MainPanelBase(String roleLabel) {
		addStyleName("main-view");
		setLayout(new BorderLayout());
		User user = AppGlobal.getCurrentUser();
		String title = AppGlobal.getCustomer().getTitle() != null ? AppGlobal.getCustomer().getTitle() : AppGlobal.getCustomer().getName();
		String who = user.getDisplayName() != null && user.getDisplayName().trim().length() > 0 ? user.getDisplayName() : user.getName();
		Html header = new Html("<div class='main-header'><b>" + SafeHtmlUtils.htmlEscape(title == null ? "" : title) + "</b> &nbsp; "
				+ SafeHtmlUtils.htmlEscape(who) + " (" + roleLabel + ")</div>");
		add(header, new BorderLayoutData(LayoutRegion.NORTH, 30));
		add(tabs, new BorderLayoutData(LayoutRegion.CENTER));
	}
}
