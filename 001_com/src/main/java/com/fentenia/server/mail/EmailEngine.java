package com.fentenia.server.mail;

import com.common.client.data.SMTPSettings;
import com.common.client.data.UserEmail;
import com.common.server.Dao;
import com.common.server.MailSender;
import com.common.server.ServerUtils;
import com.common.utils.StringUtils;
import com.fentenia.data.Customer;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.GlobalNotification;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ObjectXMLConvertor;
import com.fentenia.server.ServerSettings;
import com.fentenia.util.SimpleEncrypt;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.juli.logging.LogFactory;

/**
 * The mail engine of the help desk: keeps the customers whose mailboxes are checked for new mail.
 * Reading the mailboxes into tickets is not part of this tree yet.
 */
public class EmailEngine {
	private static final EmailEngine _instance = new EmailEngine();

	private final Set<Long> _customers = ConcurrentHashMap.newKeySet();
	private volatile boolean _stopped;

	public static EmailEngine getInstance() {
		return _instance;
	}

	public void scheduleCheckMail(long customerId) {
		if (!_stopped)
			_customers.add(customerId);
	}

	public void stop() {
		_stopped = true;
		_customers.clear();
	}

	/**
	 * Sends the user (at the primary address) the mail that validates the account, through the SMTP settings given. Its
	 * link, helpdesk.html?act=validate&vk=<key> at the server's address, carries the key SimpleEncrypt codes of
	 * "customer id TAB user id TAB address TAB time". The owner of a new customer gets the customer-created texts of the
	 * global property global_notification when they are set; else the customer's account verification texts (general
	 * notification type 1) are used; each in the user's language, else English.
	 *
	 * @return whether the mail was sent
	 */
	public static boolean sendValidationMail(Customer customer, User user, SMTPSettings smtp, boolean newCustomer) {
		UserEmail email = user.getPrimaryEmail();
		if (smtp == null || email == null)
			return false;
		Map<String, EmailNotification> texts = null;
		try {
			String global = newCustomer ? Dao.getProperty("global_notification") : null;
			if (global != null)
				texts = ((GlobalNotification) ObjectXMLConvertor.getInstance().fromXML(global)).getCustomerCreatedNotifications();
		} catch (Exception e) {
			LogFactory.getLog(EmailEngine.class).error("", e);
		}
		if (texts == null)
			texts = DaoManager.getInstance().getCustomerDao().getGeneralNotifications(customer.getId(), 1);
		EmailNotification text = texts == null ? null : texts.get(user.getLanguage() == null ? "en" : user.getLanguage());
		if (text == null && texts != null)
			text = texts.get("en");
		if (text == null)
			return false;
		String key = SimpleEncrypt.getInstance().strCode(customer.getId() + "\t" + user.getId() + "\t" + email.getEmail() + "\t" + new Date().getTime());
		String url = ServerSettings.getInstance().getServerHome() + "helpdesk.html?act=validate&vk=" + key;
		if (customer.getId() > 0)
			url += "&c=" + customer.getUrlTail();
		String content = StringUtils.replaceString(ServerUtils.replaceURL(text.getContent(), "$url", url), "$user", user.getName());
		return new MailSender(smtp).sendMail(new String[] {email.getEmail()}, text.getSubject(), content, "text/html;charset=UTF-8", null);
	}
}
