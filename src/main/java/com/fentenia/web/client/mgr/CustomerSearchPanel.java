/*
 * Builds a search form with a customer name and a start and end date, with labels above the
 * fields. Pressing Enter in any of the three fields or clicking the Search button builds a
 * condition and passes it to the subclass's doSubmit. buildCondition sets only the criteria that
 * have values and returns null when none do, so doSubmit can receive null.
 */
package com.fentenia.web.client.mgr;

import com.extjs.gxt.ui.client.Style.HorizontalAlignment;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.button.ButtonBar;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel.LabelAlign;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;
import com.google.gwt.event.dom.client.KeyCodes;
import com.fentenia.data.CustomerSearchCondition;
import com.fentenia.web.client.AppGlobal;

public abstract class CustomerSearchPanel extends ContentPanel {
	private TextField<String> _nameField;
	private DateField _fromDate, _toDate;

	public CustomerSearchPanel() {
		FormLayout fl = new FormLayout(LabelAlign.TOP);
		fl.setDefaultWidth(180);
		setLayout(fl);
		setFrame(true);
		setHeadingText(AppGlobal.getAppConstants().searchCustomer());
		setIconStyle("icon-btn-search");
		_nameField = new TextField<String>();		
		_fromDate = new DateField();
		_toDate = new DateField();
		_nameField.setFieldLabel(AppGlobal.getAppConstants().labelCustomerName());
		_fromDate.setFieldLabel(AppGlobal.getAppConstants().labelStartDate());
		_toDate.setFieldLabel(AppGlobal.getAppConstants().labelEndDate());			
		// The three fields share the same Enter behaviour, so a search can start from whichever
		// one has focus.
		_nameField.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent event) {
				if(event.getKeyCode() == KeyCodes.KEY_ENTER) {
					doSubmit(buildCondition());
				}
			}						
		});
		_fromDate.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent event) {
				if(event.getKeyCode() == KeyCodes.KEY_ENTER) {
					doSubmit(buildCondition());
				}
			}						
		});
		_toDate.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent event) {				
				if(event.getKeyCode() ==KeyCodes.KEY_ENTER) {					
					doSubmit(buildCondition());
				}
			}						
		});

		add(_nameField);		
		add(_fromDate);
		add(_toDate);	
		setButtonAlign(HorizontalAlignment.RIGHT);
		// Clicking the button follows the same path as pressing Enter: build the condition, then
		// hand it to doSubmit.
		Button queryButton = new Button(AppGlobal.getAppConstants().txtSearch(), new SelectionListener<ButtonEvent>() {
			public void componentSelected(ButtonEvent ce) {
				CustomerSearchCondition condition = buildCondition();
				doSubmit(condition);
			}
		});
		ButtonBar bb = new ButtonBar();
		bb.add(queryButton);
		bb.setAlignment(HorizontalAlignment.RIGHT);
		queryButton.setIconStyle("icon-btn-search");
		add(bb);
	}
	/**
	 * A name counts only if it has non-whitespace text, but it is stored untrimmed. A name of "  "
	 * with no dates gives null; only a start date gives a condition holding that date alone.
	 */
	private CustomerSearchCondition buildCondition() {
		CustomerSearchCondition condition = new CustomerSearchCondition();		
		boolean valid = false;
		String name = _nameField.getValue();
		if(name != null && name.trim().length() > 0) {
			valid = true;
			condition.setName(name);
		}
		if(_fromDate.getValue() != null) {
			valid = true;
			condition.setStartDate(_fromDate.getValue());
		}
		if(_toDate.getValue() != null) {
			valid = true;
			condition.setEndDate(_toDate.getValue());
		}
		if(!valid)
			condition = null;
		return condition;
	}
	/**
	 * Receives null when every field was empty, so implementations must handle it.
	 */
	public abstract void doSubmit(CustomerSearchCondition criteria);
}
