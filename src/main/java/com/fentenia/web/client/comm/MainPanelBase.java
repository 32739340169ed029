package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.Style.LayoutRegion;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.Viewport;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.BorderLayout;
import com.extjs.gxt.ui.client.widget.layout.BorderLayoutData;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.fentenia.data.PrefTechnician.PrefTechStartUpTab;
import com.fentenia.data.Ticket;
import com.fentenia.data.User;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The window-filling panel a signed-in user lands on: a header with the customer's title and the user, and the tabs
 * of the role's screens (added by each role's MainPanel). Once shown it selects the tab that ?tab= (the home page)
 * or else the personal start-up tab (t_*) names, the first tab when no tab has that name, and opens the ticket of the
 * _Tid cookie (set from ?tid= before the login).
 */
public abstract class MainPanelBase extends Viewport {
	protected final TabPanel tabs = new TabPanel();
	private final Map<String, TabItem> tabNames = new HashMap<String, TabItem>();
	/** The FAQs of the role where it writes them, which make an FAQ of the _Tid ticket; null when it has none. */
	protected FAQPanel faqPanel;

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

	/** Adds a tab of the role, with its screen (if any), selected by any of its names. */
	protected TabItem addTab(String title, Component content, String... names) {
		TabItem item = new TabItem(title);
		item.setLayout(new FitLayout());
		if (content != null)
			item.add(content);
		tabs.add(item);
		for (String name : names)
			tabNames.put(name, item);
		return item;
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		String tab = AppGlobal.getParameter("tab");
		PrefTechStartUpTab startUp = AppGlobal.getPrefPersonal() == null ? null : AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab();
		if (tab == null && startUp != null)
			tab = startUp.getStartUpTab();
		if (tabNames.containsKey(tab))
			tabs.setSelection(tabNames.get(tab));
		String tid = Cookies.getCookie("_Tid");
		if (tid != null) {
			Cookies.removeCookie("_Tid");
			if (tid.matches("[0-9]+"))
				openTicket(tid);
		}
	}

	/** The ticket's HTML (TicketServlet) in a window; where the role writes FAQs, with the action that makes one of it. */
	private void openTicket(String tid) {
		final Window w = new Window();
		w.setHeadingText(AppGlobal.getAppConstants().ticket() + " #" + tid);
		w.setSize(600, 400);
		w.setUrl("ticket?type=ticket&id=" + tid);
		if (faqPanel != null) {
			w.addButton(new Button(AppGlobal.getAppConstants().makeFaq(), new SelectionListener<ButtonEvent>() {
				@Override
				public void componentSelected(ButtonEvent ce) {
					w.hide();
					ServiceProvider.getInstance().getTicketService().getTicketSummary(Long.parseLong(tid), new AsyncCallback<Ticket>() {
						public void onFailure(Throwable cause) {
							AppGlobal.handleRequestException(cause);
						}

						public void onSuccess(Ticket ticket) {
							faqPanel.edit(ticket, false, null);
						}
					});
				}
			}));
		}
		w.show();
	}
}
