package com.fentenia.web.client.comm;

import java.nio.charset.StandardCharsets;

import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.ComponentEvent;
import com.extjs.gxt.ui.client.event.KeyListener;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.FormPanel;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.fentenia.data.PrefGlobal;
import com.fentenia.web.client.AppConstants;
import com.fentenia.web.client.AppGlobal;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Hidden;
import com.google.gwt.user.client.ui.RootPanel;
import com.googlecode.gwt.crypto.bouncycastle.digests.MD5Digest;

/**
 * The login form of a customer: posts user_name, user_password (the MD5 hex the stored passwords hold) and the
 * customer (cid) to LoginServlet (/login), which opens the session and sends the browser back to the page. Links to
 * the forgotten-password screen and, when the customer's open registration is on, to the registration.
 */
public class LoginPanel extends FormPanel {
	private final long customerId;
	private final TextField<String> nameField = new TextField<String>();
	private final TextField<String> passwordField = new TextField<String>();

	public LoginPanel(long customerId) {
		this.customerId = customerId;
		AppConstants c = AppGlobal.getAppConstants();
		addStyleName("sign-in");
		setHeadingText(c.login());
		setWidth(360);
		nameField.setFieldLabel(c.labelUserName());
		nameField.setName("user_name");
		passwordField.setFieldLabel(c.labelPassword());
		passwordField.setName("user_password");
		passwordField.setPassword(true);
		add(nameField);
		add(passwordField);
		KeyListener enter = new KeyListener() {
			@Override
			public void componentKeyPress(ComponentEvent event) {
				if (event.getKeyCode() == KeyCodes.KEY_ENTER) {
					submitLogin();
				}
			}
		};
		nameField.addKeyListener(enter);
		passwordField.addKeyListener(enter);
		String links = "<a href='" + screenURL("forgot-password") + "'>" + c.forgotPassword() + "</a>";
		PrefGlobal pref = AppGlobal.getPrefCustomer();
		if (pref != null && pref.getPrefCustomerSettings() != null && pref.getPrefCustomerSettings().enableOpenRegister()) {
			links += " &nbsp; <a href='" + screenURL("register") + "'>" + c.register() + "</a>";
		}
		add(new Html(links));
		addButton(new Button(c.login(), new SelectionListener<ButtonEvent>() {
			@Override
			public void componentSelected(ButtonEvent ce) {
				submitLogin();
			}
		}));
	}

	/** The page showing a sign-in screen (act) for this customer. */
	private String screenURL(String act) {
		return AppGlobal.getServerURL() + "?act=" + act + (customerId > 0 ? "&cid=" + customerId : "");
	}

	private void submitLogin() {
		if (nameField.getValue() == null) {
			AppGlobal.alert(AppGlobal.getAppConstants().userNameRequired());
			return;
		}
		// a plain HTML form posted in the page itself, so the servlet's redirect loads the page anew
		com.google.gwt.user.client.ui.FormPanel form = new com.google.gwt.user.client.ui.FormPanel("_self");
		form.setAction(GWT.getHostPageBaseURL() + "login");
		form.setMethod(com.google.gwt.user.client.ui.FormPanel.METHOD_POST);
		FlowPanel fields = new FlowPanel();
		fields.add(new Hidden("user_name", nameField.getValue().trim()));
		fields.add(new Hidden("user_password", md5(passwordField.getValue() == null ? "" : passwordField.getValue())));
		fields.add(new Hidden("cid", String.valueOf(customerId)));
		form.add(fields);
		form.setVisible(false);
		RootPanel.get().add(form);
		form.submit();
	}

	/** The MD5 hex of a text (UTF-8), the form in which passwords are stored and sent. */
	public static String md5(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		MD5Digest digest = new MD5Digest();
		digest.update(bytes, 0, bytes.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		StringBuilder hex = new StringBuilder();
		for (byte b : out) {
			hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
		}
		return hex.toString();
	}
}
