/*
 * Shows one combo box for the global default ticket priority, listing priorities 0 to 3 with
 * labels from AppGlobal.getPriorityLabel and preselecting the value stored in the customer general
 * preferences. applySettings reads the selection through getDefaultPriority, which returns -1 when
 * nothing is selected. In that case nothing is saved; otherwise the value is written into the
 * shared customer preferences before applyGlobalSettings(0) is called.
 */
package com.fentenia.web.client.tech;

import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style.Scroll;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.form.FieldSet;
import com.extjs.gxt.ui.client.widget.form.FormPanel.LabelAlign;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.comm.PrefPanel;

/**
 * The preference panel for global general settings, currently includes default ticket priority.
 *
 */
public class PrefGlobalGeneralPanel extends PrefPanel {

	SimpleComboBox2<Short> defaultPriorityCombo;
	
	public PrefGlobalGeneralPanel() {
		setHeaderVisible(false);
		
		setBorders(false);
		setBodyBorder(false);
		setScrollMode(Scroll.AUTO);

		FieldSet f = new FieldSet();
		f.setHeadingHtml(AppGlobal.getAppConstants().labelDefaultPriority());		
		f.setStyleAttribute("margin", "10px");
		FormLayout layout = new FormLayout(LabelAlign.LEFT);
		layout.setLabelWidth(180);
		layout.setDefaultWidth(250);
		f.setLayout(layout);
		
		// for the default priority
		defaultPriorityCombo = new SimpleComboBox2<Short>();
		defaultPriorityCombo.setFieldLabel(AppGlobal.getAppConstants().labelDefaultPriority());
		// Must match the property name given as the third argument of each store entry below.
		defaultPriorityCombo.setDisplayField("priority"); // for the SimpleComboStore class
		defaultPriorityCombo.setForceSelection(true);
		ListStore<SimpleComboStore<Short>> priorityStore = new ListStore<SimpleComboStore<Short>>();
	    SimpleComboStore<Short> p = new SimpleComboStore<Short>(
				AppGlobal.getPriorityLabel((short) 0),
			    (short) 0,
			    "priority"
		);
	    priorityStore.add(p);
	    p = new SimpleComboStore<Short>(
				AppGlobal.getPriorityLabel((short) 1),
			    (short) 1,
			    "priority"
		);
	    priorityStore.add(p);
	    p = new SimpleComboStore<Short>(
				AppGlobal.getPriorityLabel((short) 2),
			    (short) 2,
			    "priority"
		);
	    priorityStore.add(p);
	    p = new SimpleComboStore<Short>(
				AppGlobal.getPriorityLabel((short) 3),
			    (short) 3,
			    "priority"
		);
	    priorityStore.add(p);
	    defaultPriorityCombo.setStore(priorityStore);
	    
	    // The loop below selects the store entry whose value equals this stored default.
	    short priority = AppGlobal.getPrefCustomer().getPrefGeneral().getDefaultPriority();
	    
	    int size = defaultPriorityCombo.getStore().getCount();
    	for (int i = 0; i < size; i++) {
    		SimpleComboStore<Short> c = defaultPriorityCombo.getStore().getAt(i);
    		// The Short value is unboxed, so this is a numeric comparison; a stored priority
    		// outside 0 to 3 matches nothing and leaves the combo empty.
    		if (priority == c.getValue()) {
    			defaultPriorityCombo.setValue(c);
    			break;
    		}
    	}
    	f.add(defaultPriorityCombo);

		add(f);

	}
	
	@Override
	public void applySettings() {
		short defaultPriority = getDefaultPriority();
		// -1 cannot clash with a real choice, since the store holds only 0 to 3; an empty combo
		// therefore saves nothing.
		if (defaultPriority == -1) return;
		
		AppGlobal.getPrefCustomer().getPrefGeneral().setDefaultPriority(defaultPriority);
		
		applyGlobalSettings(0);
	}

	private short getDefaultPriority() {
		SimpleComboStore<Short> p = defaultPriorityCombo.getValue();
		if (p == null) return -1;
		else return p.getValue();
	}

}
