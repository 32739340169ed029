package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.User;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Sets a new password through the link of the reset mail (act=reset-password&k=): checkK asks the server which user
 * the key names, buildForm shows that user with the password fields, and the submit sets the password of that user
 * (the server keeps it in the session); submitCallback gets "succeed" or the failure.
 */
public class ResetPasswordPanel extends FormPanel {
	private long customerId;
	private TextField<String> passwordField;
	private TextField<String> confirmField;
	private final Button button = new Button("", new SelectionListener<ButtonEvent>() {
		@Override
		public void componentSelected(ButtonEvent ce) {
			submitPassword();
		}
	});

	public ResetPasswordPanel(String k) {
		addStyleName("sign-in");
		setWidth(400);
		setLabelWidth(130);
		// the form comes once the key is checked, maybe after the panel is shown: the button is there from the start
		button.hide();
		addButton(button);
		checkK(k);
	}

	protected void checkK(String k) {
		ServiceProvider.getInstance().getLoginService().checkResetKey(k, new AsyncCallback<User>() {
			public void onFailure(Throwable caught) {
				if ("invalid_url".equals(caught.getMessage())) {
					AppGlobal.alert(AppGlobal.getAppConstants().invalidUrl());
				} else {
					AppGlobal.handleRequestException(caught);
				}
			}

			public void onSuccess(User user) {
				buildForm(user.getName(), user.getCustomerID(), AppGlobal.getAppConstants().resetPassword());
			}
		});
	}

	/** The form for the user's new password, with the title as heading and button text. */
	protected void buildForm(String userName, long customerId, String title) {
		AppConstants c = AppGlobal.getAppConstants();
		this.customerId = customerId;
		setHeadingText(title);
		LabelField name = new LabelField(userName);
		name.setFieldLabel(c.labelUserName());
		add(name);
		passwordField = RegPanel.field(this, c.labelNewPassword(), true);
		confirmField = RegPanel.field(this, c.labelConfirmPassword(), true);
		button.setText(title);
		button.show();
		if (isRendered()) {
			layout(true);
		}
	}

	private void submitPassword() {
		if (!passwordField.validate() || !confirmField.validate()) {
			return;
		}
		if (!passwordField.getValue().equals(confirmField.getValue())) {
			AppGlobal.alert(AppGlobal.getAppConstants().passwordMismatch());
			return;
		}
		ServiceProvider.getInstance().getLoginService().resetPassword(LoginPanel.md5(passwordField.getValue()),
				new AsyncCallback<String>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void onSuccess(String result) {
						submitCallback(result);
					}
				});
	}

	/** "succeed": tells so and opens the login; else tells the failure. */
	protected void submitCallback(String result) {
		if ("succeed".equals(result)) {
			AppGlobal.alert(AppGlobal.getAppConstants().passwordReset());
			AppGlobal.assign(AppGlobal.getServerURL() + (customerId > 0 ? "?cid=" + customerId : ""));
		} else {
			AppGlobal.alert(AppGlobal.getAppConstants().resetPasswordFailed());
		}
	}
}
