/*
 * Builds a framed form for adding or editing a customer: name, an optional edition and service
 * deadline, time zone, data source, a site address suffix and status. When a customer is passed
 * in, its values fill the fields and the data source is locked; otherwise the time zone is taken
 * from the customer held by AppGlobal. Pressing Enter in the name field, or calling doSubmit, runs
 * getCustomer to check the form and build a new Customer, then sends it with addCustomer. The
 * subclass's submitCallback runs only after the server returns a non-null customer.
 */
package com.fentenia.web.client.mgr;

import com.common.client.ui.ClientState;
import com.common.client.ui.SimpleComboBox2;
import com.common.client.ui.SimpleComboStore;
import com.extjs.gxt.ui.client.Style.HorizontalAlignment;
import com.extjs.gxt.ui.client.Style.VerticalAlignment;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.SelectionChangedEvent;
import com.extjs.gxt.ui.client.event.SelectionChangedListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.util.DateWrapper;
import com.extjs.gxt.ui.client.widget.HorizontalPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.form.AdapterField;
import com.extjs.gxt.ui.client.widget.form.ComboBox.TriggerAction;
import com.extjs.gxt.ui.client.widget.form.DateField;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.layout.TableData;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.fentenia.data.Customer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.fentenia.web.client.comm.TimeZoneCombo;

import java.util.Date;
import java.util.List;

public abstract class AddCustomerPanel extends FormPanel {
	private TextField<String> _nameField;
	private SimpleComboBox2<String> _dsCombo;
	private TextField<String> _siteField;
	private TimeZoneCombo _timeZoneCombo;
	private SimpleComboBox2<Short> _statusCombo;
	private SimpleComboBox2<Short> _editionCombo;
	private DateField _deadlineField;
	/**
	 * The customer being edited, or null when adding; only its id is carried onto the submitted
	 * object.
	 */
	private Customer _customer;
	
	public AddCustomerPanel(Customer customer) {
		_customer = customer;
		setFrame(true);
		setHeaderVisible(false);
		_nameField = new TextField();
		_nameField.setFieldLabel(AppGlobal.getAppConstants().labelCustomerName());
		setLabelWidth(120);
		setFieldWidth(470);
		add(_nameField);
		_nameField.addKeyListener(new KeyListener() {
			public void componentKeyPress(ComponentEvent event) {				
				if(event.getKeyCode() == KeyCodes.KEY_ENTER) {					
					doSubmit();
				}
			}

			// After each key release the name is mirrored into the site field only when it is
			// null, blank or purely ASCII letters and digits: "Acme1" is copied, "Acme Co" leaves
			// the site field as it was, and null is written as an empty string.
			public void componentKeyUp(ComponentEvent event) {
				String value = getNameField().getValue();
				if(value == null || value.trim().length() == 0 || value.matches("[0-9a-zA-Z]+")) { // real time update site address only for ASCII chars
					if(getSiteField() != null)
						getSiteField().setValue(value == null ? "": value);
				}
			}
		});
		// Edition and deadline fields are created only in the hosted edition; elsewhere both stay
		// null, so later code must check before touching them.
		if(ClientState.getInstance().isHostedEdition()) {
			_editionCombo = new SimpleComboBox2<Short>();			
			_editionCombo.setFieldLabel("Edition");
			_editionCombo.setDisplayField("label");
			_editionCombo.setEditable(false);
			_editionCombo.setTriggerAction(TriggerAction.ALL);
			ListStore<SimpleComboStore<Short>> rules=new ListStore<SimpleComboStore<Short>>();	
			rules.add(new SimpleComboStore<Short>("Free Edition", (short) 0, "label"));
			rules.add(new SimpleComboStore<Short>("Professional Edition", (short) 1, "label"));
			rules.add(new SimpleComboStore<Short>("Enterprise Edition", (short) 2, "label"));
			_editionCombo.setStore(rules);
			add(_editionCombo);
			_deadlineField = new DateField();
			_deadlineField.setFieldLabel("Service To");
			add(_deadlineField);	
			// The default deadline is thirty days from today; the no-blank rule is enforced only
			// when getCustomer finds the field visible.
			_deadlineField.setValue(new DateWrapper(new Date()).addDays(30).asDate());
			_deadlineField.setAllowBlank(false);
		}
		_timeZoneCombo = new TimeZoneCombo();
		_timeZoneCombo.setFieldLabel(AppGlobal.getAppConstants().labelTimeZone()+"<span style='color:red;font-size:10px'>*</span>");
		add(_timeZoneCombo);
		_dsCombo = new SimpleComboBox2<String>();
		_dsCombo.setDisplayField("dsName");
		_dsCombo.setFieldLabel(AppGlobal.getAppConstants().labelDataSource());
		_dsCombo.setEditable(false);		
		ListStore<SimpleComboStore<String>> ls2 = new ListStore<SimpleComboStore<String>>();
		_dsCombo.setStore(ls2);		 
		// Data sources load asynchronously. Each name serves as both value and label, and the
		// first one returned is preselected, or an edited customer's own when it is listed.
		ServiceProvider.getInstance().getMainService().getDataSources(new AsyncCallback<List<String>>(){
			public void onFailure(Throwable e) {
				AppGlobal.handleRequestException(e);
			}
			public void onSuccess(List<String> results) {	 				
 				if(results != null) { 				
 					for(String ds : results) {
 						SimpleComboStore<String> cs = new SimpleComboStore<String>(ds, ds, "dsName"); 						
 						getDsCombo().getStore().add(cs);
 					}							
 					getDsCombo().setValue(getDsCombo().getStore().getAt(0));
 					// populateFields runs before this callback, while the store is still empty, so
 					// an edited customer's data source is applied again here once the options
 					// exist.
 					if(_customer != null && results.contains(_customer.getDataSource()))
 						getDsCombo().setSimpleValue(_customer.getDataSource());
 				} 				
			} 
		});
		add(_dsCombo);
		_siteField = new TextField();
		_siteField.setWidth(100);
		HorizontalPanel hpanel = new HorizontalPanel();		
		TableData tableData = new TableData(HorizontalAlignment.LEFT, VerticalAlignment.MIDDLE);		
		tableData.setWidth("370px");
		TextField<String> tf = new TextField<String>();
		tf.setReadOnly(true);
		tf.setWidth(370);
		// The read-only prefix is the server URL followed by "?c=", so the text in the site field
		// becomes the value of the c parameter in the login address.
		tf.setValue(AppGlobal.getServerURL() + "?" + "c" + "=");		
		tf.setStyleName("site-address");
		hpanel.add(tf, tableData);
		TableData tableData2 = new TableData(HorizontalAlignment.LEFT, VerticalAlignment.MIDDLE);		
		tableData2.setWidth("50px");
		hpanel.add(_siteField, tableData2);
		AdapterField af = new AdapterField(hpanel);
		af.setFieldLabel(AppGlobal.getAppConstants().customerLoginURL());
		add(af);				
		AdapterField af2 = new AdapterField(new Html("<div class=\"label-info\" style=\"color:gray;font-size:12px\"><strong>"+AppGlobal.getAppConstants().note()+":</strong>"+AppGlobal.getAppConstants().noteSiteAddressRequirement()+"</div>"));
		af2.setLabelSeparator("&nbsp;");
		add(af2);
		_statusCombo = new SimpleComboBox2<Short>();
		_statusCombo.setFieldLabel(AppGlobal.getAppConstants().labelStatus());
		_statusCombo.setTriggerAction(TriggerAction.ALL);
		_statusCombo.add((short) 0, AppGlobal.getAppConstants().statusUnverified());
		_statusCombo.add((short) 1, AppGlobal.getAppConstants().statusNormal());
		_statusCombo.add((short) 2, AppGlobal.getAppConstants().statusSuspended());
		// New customers default to status 1, the normal state.
		_statusCombo.setSimpleValue((short) 1);
		_statusCombo.setEditable(false);	
		_statusCombo.setForceSelection(true);
		add(_statusCombo);		
		// the edition combo only exists in the hosted edition
		if(_editionCombo != null) {
			_editionCombo.addSelectionChangedListener(new SelectionChangedListener<SimpleComboStore<Short>>(){
				public void selectionChanged(SelectionChangedEvent<SimpleComboStore<Short>> se) {
					// Edition 0 hides the deadline and any other edition shows it; getCustomer
					// skips a hidden deadline, so free-edition customers are sent without one.
					boolean invisible = se.getSelectedItem().getValue() == 0 ? true : false ;				
					getDeadlineField().setVisible(!invisible);
				}			
			});
			// Firing change events on programmatic set makes the initial selection of 0 run the
			// listener above, so the deadline starts hidden; populateFields then re-fires it with
			// an edited customer's edition.
			_editionCombo.setFireChangeEventOnSetValue(true);
			_editionCombo.setSimpleValue((short) 0);
		}
		// Runs last so an edited customer's values replace the defaults set above.
		populateFields();
	}	
	private void populateFields() {
		if(_customer != null) {			
			_nameField.setValue(_customer.getName());			
			_dsCombo.setSimpleValue(_customer.getDataSource());
			_siteField.setValue(_customer.getUrlTail());
			_timeZoneCombo.setSimpleValue(_customer.getTimeZoneData());
			// The data source cannot be changed once a customer exists.
			_dsCombo.setEnabled(false);
			_statusCombo.setSimpleValue(_customer.getStatus());
			if(_editionCombo != null) {
				_editionCombo.setSimpleValue(_customer.getEdition());
				_deadlineField.setValue(_customer.getDeadLine());
			}
		}else {
			_timeZoneCombo.setSimpleValue(AppGlobal.getCustomer().getTimeZoneData());
		}
	}

	public void doSubmit() {
		submitCustomer();
	}

	/**
	 * Checks run in order: name, site, data source, then a visible deadline; the first failure
	 * shows an alert (the deadline shows its own validation) and returns null. The site must be
	 * one or more ASCII letters or digits: "shop01" passes, "my-shop" fails.
	 */
	public Customer getCustomer() {
		String name = _nameField.getValue();
		if(name == null || name.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().customerNameRequired());		
			return null;
		}		
		String site = _siteField.getValue();
		if(site == null || site.trim().length() == 0) {
			AppGlobal.alert(AppGlobal.getAppConstants().noteEnterSiteAddress());
			return null;
		}
		if(!site.matches("[a-zA-Z0-9]+")){
			AppGlobal.alert(AppGlobal.getAppConstants().invalidSiteAddress());	
			return null;
		}
		Customer customer = new Customer();
		customer.setName(name);
		SimpleComboStore<String> sc = _dsCombo.getValue();
		if(sc == null) {
			AppGlobal.alert(AppGlobal.getAppConstants().dataSourceRequired());
			return null;
		}
		customer.setDataSource(sc.getValue());
		customer.setUrlTail(site);
		// The time zone is optional here and left unset when nothing is selected.
		if(_timeZoneCombo.getValue() != null)
			customer.setTimeZoneData(_timeZoneCombo.getSimpleValue());
		if(ClientState.getInstance().isHostedEdition()) {
			// Uses the same hosted-edition test as the constructor, so the edition and deadline
			// fields exist whenever this branch runs.
			customer.setEdition(_editionCombo.getSimpleValue());
			if(_deadlineField.isVisible()) {
				if(!_deadlineField.validate())
					return null;
				customer.setDeadLine(_deadlineField.getValue());
			}
		}		
		customer.setStatus(_statusCombo.getSimpleValue());
		// All other values come from the form, not from the edited customer.
		if(_customer != null)
			customer.setId(_customer.getId());
		return customer;
	}

	private void submitCustomer() {
		final Customer customer = getCustomer();
		// Nothing is sent when getCustomer rejected the form; its alert has already been shown.
		if(customer == null)
			return;		
		ServiceProvider.getInstance().getMainService().addCustomer(customer, new AsyncCallback<Customer>(){
			public void onFailure(Throwable e) {
				// Three known server messages get their own alerts; any other failure goes to the
				// shared handler.
				String errorMsg = e.getMessage();				
				if("customer_exist".equals(errorMsg)) {
					AppGlobal.alert(AppGlobal.getAppConstants().customerExist());
				}else if("url_used".equals(errorMsg)) {
					AppGlobal.alert(AppGlobal.getAppConstants().urlUsed());
				}else if("hosted_config_mail_failed".equals(errorMsg)) {
					AppGlobal.alert(AppGlobal.getAppConstants().hostedConfigMailFailed());
				}else{
					AppGlobal.handleRequestException(e);
				}
			}

			public void onSuccess(Customer originalCustomer) {
				// A null result counts as a failed save, so submitCallback is not called.
				if(originalCustomer == null)
					AppGlobal.alert(AppGlobal.getAppConstants().addCustomerFailed());
				else 
					submitCallback();
			}			
		});
	}

	/**
	 * Called once after each save that returns a non-null customer.
	 */
	public abstract void submitCallback();
	private TextField<String> getNameField() {
		return _nameField;
	}
	private TextField<String> getSiteField() {
		return _siteField;
	}
	private SimpleComboBox2<String> getDsCombo() {
		return _dsCombo;
	}
	private DateField getDeadlineField() {
		return _deadlineField;
	}
}
