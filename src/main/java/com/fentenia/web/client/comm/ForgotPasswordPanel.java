/*
 * Renders a form that takes a user name or e-mail address and asks LoginService to mail a password
 * reset link for the given customer, then reports the outcome in an alert.
 */
package com.fentenia.web.client.comm;

import com.common.client.data.ClientException;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.google.gwt.user.client.rpc.AsyncCallback;

/** Asks for a user name or address and has the server mail that user the link that resets the password. */
public class ForgotPasswordPanel extends FormPanel {

	public ForgotPasswordPanel(final long customerId) {
		final AppConstants c = AppGlobal.getAppConstants();
		addStyleName("sign-in");
		setHeadingText(c.resetPassword());
		setWidth(400);
		setLabelWidth(130);
		final TextField<String> nameField = new TextField<String>();
		nameField.setFieldLabel(c.labelUserName() + " / " + c.labelEmail());
		// A blank field fails validate, so no request is sent.
		nameField.setAllowBlank(false);
		add(nameField);
		addButton(new Button(c.sendResetMail(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				if (!nameField.validate()) {
					return;
				}
				// Sends the value trimmed, so " helpdesk " goes as "helpdesk", together with the
				// customerId captured from the constructor.
				ServiceProvider.getInstance().getLoginService().sendResetPasswordMail(customerId, nameField.getValue().trim(),
						new AsyncCallback<String>() {
							public void onFailure(Throwable caught) {
								// Only a ClientException whose message is "user_not_found" gets
								// the user-not-found alert; any other failure goes to the shared
								// request handler.
								if (caught instanceof ClientException && "user_not_found".equals(caught.getMessage())) {
									AppGlobal.alert(c.userNotFound());
								} else {
									AppGlobal.handleRequestException(caught);
								}
							}

							public void onSuccess(String result) {
								// Any result other than "succeed" shows the generic error text.
								AppGlobal.alert("succeed".equals(result) ? c.resetMailSent() : c.error());
							}
						});
			}
		}));
	}
}
