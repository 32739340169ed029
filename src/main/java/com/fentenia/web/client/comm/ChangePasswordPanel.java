package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Changes the signed-in user's password (old, new, confirmation); the host window supplies the button that calls
 * doSubmit. changePasswordCallback gets null once the password is changed, else the message of the failure.
 */
public class ChangePasswordPanel extends FormPanel {
	private final TextField<String> oldField;
	private final TextField<String> newField;
	private final TextField<String> confirmField;

	public ChangePasswordPanel() {
		AppConstants c = AppGlobal.getAppConstants();
		oldField = RegPanel.field(this, c.labelOldPassword(), true);
		newField = RegPanel.field(this, c.labelNewPassword(), true);
		confirmField = RegPanel.field(this, c.labelConfirmPassword(), true);
	}

	public void doSubmit() {
		if (!oldField.validate() || !newField.validate() || !confirmField.validate()) {
			return;
		}
		if (!newField.getValue().equals(confirmField.getValue())) {
			AppGlobal.alert(AppGlobal.getAppConstants().passwordMismatch());
			return;
		}
		ServiceProvider.getInstance().getLoginService().changePassword(LoginPanel.md5(oldField.getValue()),
				LoginPanel.md5(newField.getValue()), new AsyncCallback<String>() {
					public void onFailure(Throwable caught) {
						AppGlobal.handleRequestException(caught);
					}

					public void onSuccess(String result) {
						changePasswordCallback("succeed".equals(result) ? null : AppGlobal.getAppConstants().wrongOldPassword());
					}
				});
	}

	/** Tells the failure, if any. */
	protected void changePasswordCallback(String errorMsg) {
		if (errorMsg != null) {
			AppGlobal.alert(errorMsg);
		}
	}
}
