package com.fentenia.web.server;

import com.common.server.CommonServlet;
import com.fentenia.data.Customer;
import com.fentenia.data.MailBox;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/**
 * Base of the help desk's GWT RPC services: the user and customer of the session that LoginServlet and SsoServlet open.
 */
public class RemoteServiceBase extends RemoteServiceServlet {
	private static final long serialVersionUID = 1L;
	protected static Log _logger = LogFactory.getLog(RemoteServiceBase.class);

	/** The logged-in user of the call's session, or null. */
	public User getUser() {
		HttpSession session = getThreadLocalRequest().getSession(false);
		if (session == null || session.getAttribute("USER_NAME") == null)
			return null;
		return DaoManager.getInstance().getUserDao(getCustomerIDFromSession()).getUser((String) session.getAttribute("USER_NAME"));
	}

	public long getCustomerID(User user) {
		return user.getCustomerID();
	}

	/** The customer the session logged in to (0 when none). */
	public long getCustomerIDFromSession() {
		HttpSession session = getThreadLocalRequest().getSession(false);
		Object id = session == null ? null : session.getAttribute("CUSTOMER_ID");
		return id == null ? 0 : (Long) id;
	}

	/** Copies a load config's properties that have a value into the DAOs' string parameters. */
	public void prop2params(Map<String, String> params, Map<String, Object> properties) {
		if (properties == null)
			return;
		for (Map.Entry<String, Object> e : properties.entrySet()) {
			if (e.getValue() != null)
				params.put(e.getKey(), e.getValue().toString());
		}
	}

	/** The mailbox of a new customer on the server's mail server: its site name at the mail domain. */
	public static MailBox createEmailAccountForCustomer(Customer customer) {
		MailBox mailBox = new MailBox();
		mailBox.setEmail(customer.getUrlTail() + "@" + CommonServlet.getConfig().getMailDomain());
		return mailBox;
	}
}
