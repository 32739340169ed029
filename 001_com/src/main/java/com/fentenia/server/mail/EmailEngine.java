package com.fentenia.server.mail;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.common.client.data.SMTPSettings;
import com.common.server.MailSender;
import com.common.server.ServerUtils;
import com.common.utils.StringUtils;
import com.fentenia.data.Customer;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerSettings;
import com.fentenia.web.server.LoginServiceImpl;

/**
 * The mail engine of the help desk: keeps the customers whose mailboxes are checked for new mail.
 * Reading the mailboxes into tickets is not part of this tree yet. It also sends the mails of the sign-in screens
 * (account validation, password reset): the customer's text of that kind in the user's language (else English),
 * $user and $url replaced, through the given SMTP account.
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
	 * Mails a user the link that validates the account (helpdesk.html?act=validate&vk=).
	 *
	 * @param wait whether the mail is sent before returning (the result tells whether it was sent) or in the background
	 * @return false when it cannot be sent
	 */
	public static boolean sendValidationMail(Customer customer, User user, SMTPSettings smtp, boolean wait) {
		return send(customer, user, smtp, 1, "validate&vk=", wait);
	}

	/** Mails a user the link that resets the password (helpdesk.html?act=reset-password&k=); whether it was sent. */
	public static boolean sendResetPasswordMail(Customer customer, User user, SMTPSettings smtp) {
		return send(customer, user, smtp, 0, "reset-password&k=", true);
	}

	private static boolean send(Customer customer, User user, SMTPSettings smtp, int type, String act, boolean wait) {
		Map<String, EmailNotification> texts = DaoManager.getInstance().getCustomerDao().getGeneralNotifications(customer.getId(), type);
		EmailNotification text = texts == null ? null : texts.get(user.getLanguage());
		if (text == null && texts != null)
			text = texts.get("en");
		if (smtp == null || text == null || user.getPrimaryEmail() == null)
			return false;
		String url = ServerSettings.getInstance().getServerHome() + "helpdesk.html?act=" + act
				+ LoginServiceImpl.createKey(customer.getId(), user.getId())
				+ (customer.getId() > 0 ? "&c=" + customer.getUrlTail() : "");
		final String content = StringUtils.replaceString(ServerUtils.replaceURL(text.getContent(), "$url", url), "$user", user.getName());
		final String[] to = {user.getPrimaryEmail().getEmail()};
		final String subject = text.getSubject();
		final MailSender sender = new MailSender(smtp);
		if (wait)
			return sender.sendMail(to, subject, content, "text/html;charset=UTF-8", null);
		new Thread(new Runnable() {
			public void run() {
				sender.sendMail(to, subject, content, "text/html;charset=UTF-8", null);
			}
		}).start();
		return true;
	}
}
