/*
 * Builds a tab panel of preference pages. addPref gives each page its own Save button, which calls
 * applySettings on that page only, then hands the page to addPage. Pages appear in the order
 * added: general, then appearance.
 */
package com.fentenia.web.client.tech;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Component;
import com.extjs.gxt.ui.client.widget.TabItem;
import com.extjs.gxt.ui.client.widget.TabPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefPanel;

/** The Preferences tab: a page for each kind of preference (the user's own first), each saved by its Save button. */
public class PreferencesPanel extends TabPanel {

	public PreferencesPanel() {
		addPref(AppGlobal.getAppConstants().tabGeneral(), new PrefGeneralPanel());
		addPref(AppGlobal.getAppConstants().tabAppearance(), new PrefAppearancePanel());
	}

	/**
	 * The Save button goes onto the page itself, so each tab saves only its own settings.
	 */
	public void addPref(String title, final PrefPanel panel) {
		panel.addButton(new Button(AppGlobal.getAppConstants().save(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				panel.applySettings();
			}
		}));
		addPage(title, panel);
	}

	public void addPage(String title, Component page) {
		TabItem item = new TabItem(title);
		// FitLayout makes the page fill the whole tab.
		item.setLayout(new FitLayout());
		item.add(page);
		add(item);
	}
}
