/*
 * Shows a validating text at once and sends the key to one of two LoginService calls, chosen by
 * the type. One callback, shared by both calls, replaces the text with the outcome.
 */
package com.fentenia.web.client.comm;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.ServiceProvider;
import com.google.gwt.user.client.rpc.AsyncCallback;

/** Opens a validation link: an account's (act=validate&vk=) or an e-mail address's (act=ev&k=), and tells the result. */
public class ValidationPanel extends ContentPanel {

	public enum ValidationType {
		VALIDATE_REGISTER_USER, VALIDATE_EMAIL
	}

	public ValidationPanel(String key, final ValidationType type) {
		final AppConstants c = AppGlobal.getAppConstants();
		addStyleName("sign-in");
		setWidth(400);
		setBodyStyle("padding: 10px");
		setHeadingText(c.welcome());
		final Html text = new Html(c.validating());
		add(text);
		AsyncCallback<String> callback = new AsyncCallback<String>() {
			public void onFailure(Throwable caught) {
				// Only this message is shown in the panel; any other failure goes to the general
				// handler and the validating text stays.
				if ("invalid_url".equals(caught.getMessage())) {
					text.setHtml(c.invalidUrl());
				} else {
					AppGlobal.handleRequestException(caught);
				}
			}

			public void onSuccess(String result) {
				boolean account = type == ValidationType.VALIDATE_REGISTER_USER;
				// Any answer but "succeed" counts as failure, worded for an account or an e-mail
				// address as the type says.
				if (!"succeed".equals(result)) {
					text.setHtml(account ? c.validateAccountFailed() : c.validateEmailFailed());
				} else {
					// The login link carries cid only when the customer's id is positive.
					text.setHtml((account ? c.accountValidated() : c.emailValidated()) + " <a href='" + AppGlobal.getServerURL()
							+ (AppGlobal.getCustomer().getId() > 0 ? "?cid=" + AppGlobal.getCustomer().getId() : "") + "'>" + c.login() + "</a>");
				}
			}
		};
		if (type == ValidationType.VALIDATE_REGISTER_USER) {
			ServiceProvider.getInstance().getLoginService().validateRegisterUser(key, callback);
		} else {
			ServiceProvider.getInstance().getLoginService().validateEmail(key, callback);
		}
	}
}
