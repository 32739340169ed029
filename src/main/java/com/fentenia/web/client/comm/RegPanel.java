/*
 * Builds a registration form of five required fields. On the button it checks them, hashes the
 * password with LoginPanel.md5 and sends a User to LoginService.register for the customer's id.
 * Whatever the answer, it tells the result and sends the browser back to the customer's start
 * page.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.Customer;
import com.fentenia.data.User;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Self-registration of an end user of a customer whose open registration is on: the server stores the account not
 * validated and mails the link that validates it.
 */
public class RegPanel extends FormPanel {
	/**
	 * Kept as fields so the button's listener can read their values after the constructor has
	 * built them.
	 */
	private final TextField<String> nameField;
	private final TextField<String> displayNameField;
	private final TextField<String> emailField;
	private final TextField<String> passwordField;
	private final TextField<String> confirmField;

	public RegPanel(final Customer customer) {
		final AppConstants c = AppGlobal.getAppConstants();
		addStyleName("sign-in");
		setHeadingText(c.register());
		setWidth(400);
		setLabelWidth(130);
		nameField = field(this, c.labelUserName(), false);
		displayNameField = field(this, c.labelDisplayName(), false);
		emailField = field(this, c.labelEmail(), false);
		// Accepts any text with one @ between two non-blank parts that hold no @, e.g. a@b. An
		// address that fails keeps isValid() false.
		emailField.setRegex("[^@\\s]+@[^@\\s]+");
		passwordField = field(this, c.labelPassword(), true);
		confirmField = field(this, c.labelConfirmPassword(), true);
		addButton(new Button(c.register(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				// isValid() checks every field's allowBlank and the e-mail regex, so the values
				// read below are not blank.
				if (!isValid()) {
					return;
				}
				if (!passwordField.getValue().equals(confirmField.getValue())) {
					AppGlobal.alert(c.passwordMismatch());
					return;
				}
				User user = new User();
				user.setName(nameField.getValue().trim());
				user.setDisplayName(displayNameField.getValue().trim());
				user.setEmails(emailField.getValue().trim());
				// Only the MD5 hex leaves the browser, the same form LoginPanel posts at sign-in.
				user.setPassword(LoginPanel.md5(passwordField.getValue()));
				ServiceProvider.getInstance().getLoginService().register(customer.getId(), user, new AsyncCallback<String>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void onSuccess(String result) {
						// Any answer other than "succeed" shows the generic error. Either way the
						// page moves on to the start page, with cid only for a positive customer
						// id.
						AppGlobal.alert("succeed".equals(result) ? c.registerSucceed() : c.error());
						AppGlobal.assign(AppGlobal.getServerURL() + (customer.getId() > 0 ? "?cid=" + customer.getId() : ""));
					}
				});
			}
		}));
	}

	/** A required text field of the form (a password field when password), added to it. */
	static TextField<String> field(FormPanel form, String label, boolean password) {
		// Package-level so ResetPasswordPanel builds its password fields the same way.
		TextField<String> field = new TextField<String>();
		field.setFieldLabel(label);
		field.setPassword(password);
		field.setAllowBlank(false);
		form.add(field);
		return field;
	}
}
