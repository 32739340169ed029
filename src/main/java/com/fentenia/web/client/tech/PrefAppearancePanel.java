/*
 * Builds a preference form with three field sets, a start-up tab combo box and two check box
 * groups for ticket and user display columns, each filled from the personal appearance preferences
 * held by AppGlobal. A missing start-up tab, ticket column or user column object is created here
 * and stored back into those preferences. The combo lists tab key strings from getTabStore, and
 * each check box carries a column key string. applySettings reads both check box groups through
 * getTicketColumns and getUserColumns and the combo through getStartupTab, writes the three values
 * into the shared preference objects and then calls applyPersonalSettings(1).
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style.Orientation;
import com.extjs.gxt.ui.client.Style.Scroll;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.CheckBox;
import com.extjs.gxt.ui.client.widget.form.CheckBoxGroup;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel.LabelAlign;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.data.PrefPersonal.PrefTicketColumns;
import com.fentenia.data.PrefPersonal.PrefUserColumns;
import com.fentenia.data.PrefTechnician.PrefTechStartUpTab;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefPanel;
import com.fentenia.web.client.comm.SimpleCheckBox;

import java.util.List;

/**
 * The preference panel for appearance related settings: the start-up tab, 
 * the ticket columns and the user columns. 
 *
 */
public class PrefAppearancePanel extends PrefPanel {

	CheckBoxGroup ticketColumnGroup;
	CheckBoxGroup userColumnGroup;
	
	/**
	 * Offers the start-up tabs from getTabStore; the selected entry's value is the tab key string
	 * that getStartupTab returns.
	 */
	private SimpleComboBox2<String> tabCombo;
	
	/**
	 * Create an instance of this class.
	 */
	public PrefAppearancePanel() {
		
		setHeaderVisible(false);
		
		setBorders(false);
		setBodyBorder(false);
		setScrollMode(Scroll.AUTO);
		
		FieldSet f = new FieldSet();
		f.setStyleAttribute("margin", "10px");
		f.setHeadingHtml(AppGlobal.getAppConstants().labelStartupTab());
		FormLayout layout = new FormLayout(LabelAlign.LEFT);
		layout.setLabelWidth(120);
		layout.setDefaultWidth(250);
		f.setLayout(layout);
		// for the startup tab
		tabCombo = new SimpleComboBox2<String>();
	    tabCombo.setFieldLabel(AppGlobal.getAppConstants().labelStartupTab());
	    // Must match the property name passed as the third argument to every SimpleComboStore in
	    // getTabStore, so the combo shows their labels.
	    tabCombo.setDisplayField("tab"); // for the SimpleComboStore class
	    // Limits the value to the listed entries, so getStartupTab sees either one of the store
	    // keys or null.
	    tabCombo.setForceSelection(true);
	    tabCombo.setStore(getTabStore());
	    
	    // Initialize the startup tab in case it's null.
	    if (AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab() == null) {
	    	// Created so that the getStartupTab() chain below and setStartUpTab in applySettings
	    	// have an object to call on.
	    	PrefTechStartUpTab tech = 
	    		new PrefTechStartUpTab();
	    	AppGlobal.getPrefPersonal().getPrefAppearance().setStartupTab(tech);
	    }
	    
	    if (AppGlobal.getPrefPersonal() == null || 
	    		AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab().getStartUpTab() == null) {
	    	// With no stored key, the first store entry is preselected, which is the dashboard tab
	    	// with key t_dashboard.
	    	tabCombo.setValue(tabCombo.getStore().getAt(0));
	    } else {
	    	// A stored tab that matches no store key leaves the combo empty;
	    	// applySettings() then saves null as the start-up tab.
	    	String tab = AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab().getStartUpTab();
	    	int size = tabCombo.getStore().getCount();
	    	// Linear search over the six store entries that stops at the first match; a stored key
	    	// t_report, for example, matches index 2 and that entry is selected.
	    	for (int i = 0; i < size; i++) {
	    		SimpleComboStore t = tabCombo.getStore().getAt(i);
	    		if (((String)t.getValue()).equals(tab)) {
	    			tabCombo.setValue(t);
	    			break;
	    		}
	    	}
	    }
	    f.add(tabCombo);
	    
	    add(f);
		    
		f = new FieldSet();
		f.setHeadingHtml(AppGlobal.getAppConstants().labelTicketDisplayColumns());		
		f.setStyleAttribute("margin", "10px");
		layout = new FormLayout(LabelAlign.LEFT);
		layout.setLabelWidth(180);
		f.setLayout(layout);
		
		ticketColumnGroup = new CheckBoxGroup();
		ticketColumnGroup.setFieldLabel(AppGlobal.getAppConstants().labelTicketDisplayColumns());
		ticketColumnGroup.setOrientation(Orientation.VERTICAL);
		
		// The check boxes below call contains() on this object, so each column key already present
		// in the stored preferences starts out checked.
		PrefTicketColumns ticketColumns = AppGlobal.getPrefPersonal().getPrefAppearance().getTicketColumns();
		
		// Initialize ticketColumns in case it's null.
		if (ticketColumns == null) {
			ticketColumns = new PrefTicketColumns();
			// Stored back so applySettings can later call setColumns on it without a null check.
			AppGlobal.getPrefPersonal().getPrefAppearance().setTicketColumns(ticketColumns);
		}
		
		// If the ticket column is present, the check box is checked.
		SimpleCheckBox s = new SimpleCheckBox("c_subject");
		// Each box keeps its column key, here c_subject, and getTicketColumns reads it back
		// through getSimpleValue. The key strings passed to the constructor and to contains() must
		// be equal for a stored column to show as checked.
		s.setBoxLabel(AppGlobal.getAppConstants().labelSubject());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_subject"));
		
		s = new SimpleCheckBox("c_category");
		s.setBoxLabel(AppGlobal.getAppConstants().labelCategory());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_category"));

		s = new SimpleCheckBox("c_assign_to");
		s.setBoxLabel(AppGlobal.getAppConstants().labelAssignTo());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_assign_to"));

		s = new SimpleCheckBox("c_status");
		s.setBoxLabel(AppGlobal.getAppConstants().labelStatus());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_status"));

		s = new SimpleCheckBox("c_priority");
		s.setBoxLabel(AppGlobal.getAppConstants().labelPriority());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_priority"));

		s = new SimpleCheckBox("c_due_date");
		s.setBoxLabel(AppGlobal.getAppConstants().dueDate());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_due_date"));

		s = new SimpleCheckBox("c_creator");
		s.setBoxLabel(AppGlobal.getAppConstants().labelCreator());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_creator"));

		s = new SimpleCheckBox("c_create_date");
		s.setBoxLabel(AppGlobal.getAppConstants().labelCreateDate());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_create_date"));

		s = new SimpleCheckBox("c_last_modified_date");
		s.setBoxLabel(AppGlobal.getAppConstants().labelLastModifiedDate());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_last_modified_date"));

		s = new SimpleCheckBox("c_last_modified_by");
		s.setBoxLabel(AppGlobal.getAppConstants().labelLastModifiedBy());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_last_modified_by"));
		
		s = new SimpleCheckBox("c_last_comment_by");
		s.setBoxLabel(AppGlobal.getAppConstants().labelLastCommentBy());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_last_comment_by"));
		
		s = new SimpleCheckBox("c_time_spend");
		s.setBoxLabel(AppGlobal.getAppConstants().timeSpend());
		ticketColumnGroup.add(s);
		s.setValue(ticketColumns.contains("c_time_spend"));
		
		// The group holds twelve ticket column boxes; applySettings saves nothing while none of
		// them is checked.
		f.add(ticketColumnGroup);
		add(f);
		
		//
		// user columns
		//
		f = new FieldSet();
		f.setHeadingHtml(AppGlobal.getAppConstants().labelUserDisplayColumns());		
		f.setStyleAttribute("margin", "10px");
		layout = new FormLayout(LabelAlign.LEFT);
		layout.setLabelWidth(180);
		f.setLayout(layout);
		
		userColumnGroup = new CheckBoxGroup();
		userColumnGroup.setFieldLabel(AppGlobal.getAppConstants().labelUserDisplayColumns());
		userColumnGroup.setOrientation(Orientation.VERTICAL);
		
		// Read the same way as the ticket columns: each key found here starts out checked.
		PrefUserColumns userColumns = AppGlobal.getPrefPersonal().getPrefAppearance().getUserColumns();
		
		// Initialize userColumns in case it's null.
		if (userColumns == null) {
			userColumns = new PrefUserColumns();
			// Stored back so applySettings can call setColumns on it.
			AppGlobal.getPrefPersonal().getPrefAppearance().setUserColumns(userColumns);
		}
		
		// If the user column is present, the check box is checked.
		s = new SimpleCheckBox("c_name");
		s.setBoxLabel(AppGlobal.getAppConstants().labelUserName());
		userColumnGroup.add(s);
		s.setValue(userColumns.contains("c_name"));
		
		s = new SimpleCheckBox("c_email");
		s.setBoxLabel(AppGlobal.getAppConstants().labelEmail());
		userColumnGroup.add(s);
		s.setValue(userColumns.contains("c_email"));
		
		s = new SimpleCheckBox("c_role");
		s.setBoxLabel(AppGlobal.getAppConstants().labelUserRole());
		userColumnGroup.add(s);
		s.setValue(userColumns.contains("c_role"));
		
		s = new SimpleCheckBox("c_phone");
		s.setBoxLabel(AppGlobal.getAppConstants().labelPhone());
		userColumnGroup.add(s);
		s.setValue(userColumns.contains("c_phone"));

		s = new SimpleCheckBox("c_groups");
		s.setBoxLabel(AppGlobal.getAppConstants().labelGroups());
		userColumnGroup.add(s);
		s.setValue(userColumns.contains("c_groups"));

		s = new SimpleCheckBox("c_organization");
		s.setBoxLabel(AppGlobal.getAppConstants().labelOrganization());
		userColumnGroup.add(s);
		s.setValue(userColumns.contains("c_organization"));

		s = new SimpleCheckBox("c_validated");
		s.setBoxLabel(AppGlobal.getAppConstants().labelValidated());
		userColumnGroup.add(s);
		s.setValue(userColumns.contains("c_validated"));
		
		s = new SimpleCheckBox("c_register_date");
		s.setBoxLabel(AppGlobal.getAppConstants().labelRegisterDate());
		userColumnGroup.add(s);
		
		// The group holds eight user column boxes, from user name down to register date.
		f.add(userColumnGroup);
		s.setValue(userColumns.contains("c_register_date"));
		
		add(f);
	}

	/**
	 * Builds the start-up tab choices as six entries, each pairing a localized label with a tab
	 * key (t_dashboard, t_ticket, t_report, t_faq, t_user, t_pref) under the property name tab.
	 * The order matters, because the constructor picks index 0 as the default when no tab is
	 * stored.
	 */
	private ListStore<SimpleComboStore<String>> getTabStore() {
		ListStore<SimpleComboStore<String>> store = new ListStore<SimpleComboStore<String>>();
	    
		SimpleComboStore<String> t = new SimpleComboStore<String>(
				AppGlobal.getAppConstants().tabDashboard(),
				"t_dashboard",
				"tab"
		);
		store.add(t);
		
		t = new SimpleComboStore<String>(
				AppGlobal.getAppConstants().txtTickets(),
				"t_ticket",
				"tab"
		);
		store.add(t);
		
		t = new SimpleComboStore<String>(
				AppGlobal.getAppConstants().tabReport(),
				"t_report",
				"tab"
		);
		store.add(t);
		
		t = new SimpleComboStore<String>(
				AppGlobal.getAppConstants().tabFAQs(),
				"t_faq",
				"tab"
		);
		store.add(t);
		
		t = new SimpleComboStore<String>(
				AppGlobal.getAppConstants().tabUsers(),
				"t_user",
				"tab"
		);
		store.add(t);
		
		t = new SimpleComboStore<String>(
				AppGlobal.getAppConstants().tabPreferences(),
				"t_pref",
				"tab"
		);
		store.add(t);
		
		return store;
	}
	
	@Override
	public void applySettings() {
		
		// Both column lists are read before anything is written. If either group has no checked
		// box, the user is alerted and the method returns, leaving the start-up tab and both
		// column preferences unchanged.
		String[] ticketColumns = getTicketColumns();
		if (ticketColumns == null) return;
		
		String[] userColumns = getUserColumns();
		if (userColumns == null) return;
		
		// Unlike the column groups, the start-up tab gets no check, so an empty combo stores null
		// here.
		AppGlobal.getPrefPersonal().getPrefAppearance().getStartupTab().setStartUpTab(getStartupTab());
		AppGlobal.getPrefPersonal().getPrefAppearance().getTicketColumns().setColumns(ticketColumns);
		AppGlobal.getPrefPersonal().getPrefAppearance().getUserColumns().setColumns(userColumns);
		
		// Called last, after all three values have been written into the shared preference
		// objects.
		applyPersonalSettings(1);
	}

	@Override
	protected void applyCallback() {}
	
	// get the columns which shall be saved. Return null if none is selected 
	private String[] getTicketColumns() {
		// Holds only the checked boxes of the group; a null or empty list shows the
		// column-required alert and yields null, which makes applySettings stop.
		List<CheckBox> l = ticketColumnGroup.getValues();
		if (l == null || l.size() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().columnRequired());
			return null;
		}

		// For example, with c_subject, c_status and c_priority checked, the array has length 3 and
		// holds those three keys.
		String[] columns = new String[l.size()];
		int ndx = 0;
		for (CheckBox f : l) {
			columns[ndx++] = String.valueOf(((SimpleCheckBox) f).getSimpleValue());
		}
		return columns;
	}

	private String[] getUserColumns() {
		// Works like getTicketColumns, but over the user column group. It is reached only when at
		// least one ticket column is checked, so a single apply shows at most one alert.
		List<CheckBox> l = userColumnGroup.getValues();
		if (l == null || l.size() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().columnRequired());
			return null;
		}

		String[] columns = new String[l.size()];
		int ndx = 0;
		for (CheckBox f : l) {
			columns[ndx++] = String.valueOf(((SimpleCheckBox) f).getSimpleValue());
		}
		return columns;
	}

	/**
	 * Return the start-up tab. 
	 * 
	 * @return the start-up tab. null if none of the tab is selected. 
	 */
	protected String getStartupTab() {
		// Yields the tab key of the selected entry, such as t_faq, rather than its display label.
		SimpleComboStore<String> t = tabCombo.getValue();
		if (t == null) return null;
		else return t.getValue();
	}
}
