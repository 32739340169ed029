package com.fentenia.server.mail;

import com.common.client.data.SMTPSettings;
import com.common.server.CommonServlet;
import com.common.server.Dao;
import com.common.server.MailSender;
import com.common.server.ServerUtils;
import com.common.utils.StringUtils;
import com.fentenia.data.Attach;
import com.fentenia.data.Customer;
import com.fentenia.data.EmailNotification;
import com.fentenia.data.MailBox;
import com.fentenia.data.Ticket;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.ServerSettings;
import com.fentenia.server.TicketFile;
import com.fentenia.server.UserDao;
import com.fentenia.web.server.LoginServiceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The mail engine of the help desk: the mailboxes (fm_email) of each customer it is handed are checked now and then
 * on the server's mail server by POP3 (settings mail.host, mail.port); account and password are the mailbox's
 * address, as the mail server makes the account at the first mail to it.
 * Each message becomes a ticket of the customer and is then deleted from the mailbox, so it is taken once.
 * Stopped when the program shuts down. It also sends the mails of the sign-in screens (account validation, password
 * reset): the customer's text of that kind in the user's language (else English), $user and $url replaced, through the
 * given SMTP account.
 */
public class EmailEngine {
	private static final Log _logger = LogFactory.getLog(EmailEngine.class);
	private static final EmailEngine _instance = new EmailEngine();
	/** minutes between two checks of a customer without a mail check interval of its own */
	private static final int CHECK_INTERVAL = 5;

	private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "EmailEngine");
		t.setDaemon(true);
		return t;
	});
	private final Map<Long, ScheduledFuture<?>> _tasks = new ConcurrentHashMap<Long, ScheduledFuture<?>>();

	public static EmailEngine getInstance() {
		return _instance;
	}

	/** Checks the customer's mailboxes now, then every mail check interval (minutes) of the customer. */
	public void scheduleCheckMail(final long customerId) {
		if (_executor.isShutdown())
			return;
		int interval = CHECK_INTERVAL;
		try {
			int minutes = DaoManager.getInstance().getCustomerDao().getCheckInterval(customerId);
			if (minutes > 0)
				interval = minutes;
		} catch (Exception e) {
			_logger.warn("mail check interval of customer " + customerId, e);
		}
		ScheduledFuture<?> old = _tasks.put(customerId,
				_executor.scheduleWithFixedDelay(() -> checkMail(customerId), 0, interval, TimeUnit.MINUTES));
		if (old != null)
			old.cancel(false);
	}

	public void stop() {
		_executor.shutdownNow();
	}

	/** One check of the customer's mailboxes; a mailbox that cannot be read keeps its mail for the next check. */
	synchronized void checkMail(long customerId) {
		for (MailBox mailBox : DaoManager.getInstance().getEmailDao(customerId).getMailBoxes()) {
			try {
				checkMailBox(customerId, mailBox.getEmail());
			} catch (Exception e) {
				_logger.warn("mailbox " + mailBox.getEmail() + " of customer " + customerId + " cannot be read", e);
			}
		}
	}

	private void checkMailBox(long customerId, String address) throws MessagingException {
		CommonServlet.Config config = CommonServlet.getConfig();
		Properties props = new Properties();
		props.setProperty("mail.pop3.connectiontimeout", "10000");
		props.setProperty("mail.pop3.timeout", "30000");
		Store store = Session.getInstance(props).getStore("pop3");
		store.connect(config.getMailHost(), config.getMailPort(), address, address);
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			try {
				for (Message message : inbox.getMessages()) {
					try {
						if (addTicket(customerId, address, message) != null)
							message.setFlag(Flags.Flag.DELETED, true);
					} catch (Exception e) {
						_logger.error("message " + message.getMessageNumber() + " of " + address + " not taken", e);
					}
				}
			} finally {
				inbox.close(true);
			}
		} finally {
			store.close();
		}
	}

	/** The message as a ticket of the customer: subject, text as description, files as attachments. */
	private Ticket addTicket(long customerId, String mailBox, Message message) throws MessagingException, IOException {
		InternetAddress from = (InternetAddress) message.getFrom()[0];
		User requester = getRequester(customerId, from);
		Ticket ticket = new Ticket();
		ticket.setID(Dao.nextID());
		ticket.setSubject(message.getSubject());
		ticket.setMailBox(mailBox);
		ticket.setFrom(from.getAddress());
		ticket.setCreator(requester);
		ticket.setAttaches(new ArrayList<Attach>());
		readPart(customerId, ticket, message);
		return DaoManager.getInstance().getTicketDao(customerId).addTicket(ticket, requester, true);
	}

	private void readPart(long customerId, Ticket ticket, Part part) throws MessagingException, IOException {
		if (part.getFileName() != null) {
			Attach attach = new Attach();
			attach.setDisplayName(MimeUtility.decodeText(part.getFileName()));
			attach = TicketFile.createAttachFile(customerId, attach, ticket.getID(), part.getInputStream());
			if (attach == null)
				throw new IOException("attachment " + part.getFileName() + " not stored");
			ticket.getAttaches().add(attach);
		} else if (part.isMimeType("multipart/alternative")) {
			// the richest form of the text comes last
			Multipart alternatives = (Multipart) part.getContent();
			readPart(customerId, ticket, alternatives.getBodyPart(alternatives.getCount() - 1));
		} else if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++)
				readPart(customerId, ticket, multipart.getBodyPart(i));
		} else if (ticket.getDescription() == null && part.isMimeType("text/*")) {
			String text = String.valueOf(part.getContent());
			ticket.setDescription(part.isMimeType("text/html") ? text
					: StringEscapeUtils.escapeHtml(text).replace("\r\n", "\n").replace("\n", "<br/>"));
		}
	}

	/** The customer's user of the sender's address; an unknown sender becomes an end user, not validated (no password yet). */
	private User getRequester(long customerId, InternetAddress from) {
		UserDao userDao = DaoManager.getInstance().getUserDao(customerId);
		User user = userDao.getUserByEmail(from.getAddress());
		if (user == null)
			user = userDao.getUser(from.getAddress());
		if (user == null) {
			user = new User();
			user.setRole(3);
			user.setCustomerID(customerId);
			user.setName(from.getAddress());
			user.setEmails(from.getAddress());
			user.setDisplayName(from.getPersonal() != null ? from.getPersonal() : from.getAddress());
			user = userDao.addUser(user, null);
		}
		return user;
	}

	/**
	 * Mails a user the link that validates the account (helpdesk.html?act=validate&vk=).
	 *
	 * @param wait true in every call: the mail is sent before returning
	 * @return whether it was sent
	 */
	public static boolean sendValidationMail(Customer customer, User user, SMTPSettings smtp, boolean wait) {
		return send(customer, user, smtp, 1, "validate&vk=");
	}

	/** Mails a user the link that resets the password (helpdesk.html?act=reset-password&k=); whether it was sent. */
	public static boolean sendResetPasswordMail(Customer customer, User user, SMTPSettings smtp) {
		return send(customer, user, smtp, 0, "reset-password&k=");
	}

	private static boolean send(Customer customer, User user, SMTPSettings smtp, int type, String act) {
		Map<String, EmailNotification> texts = DaoManager.getInstance().getCustomerDao().getGeneralNotifications(customer.getId(), type);
		EmailNotification text = texts == null ? null : texts.get(user.getLanguage());
		if (text == null && texts != null)
			text = texts.get("en");
		if (smtp == null || text == null || user.getPrimaryEmail() == null)
			return false;
		String content = StringUtils.replaceString(ServerUtils.replaceURL(text.getContent(), "$url", link(customer, user, act)), "$user", user.getName());
		return new MailSender(smtp).sendMail(new String[] {user.getPrimaryEmail().getEmail()}, text.getSubject(), content,
				"text/html;charset=UTF-8", null);
	}

	/** The address of the help desk screen of act (e.g. "web-client&k=") with a key naming the user of the customer. */
	public static String link(Customer customer, User user, String act) {
		return ServerSettings.getInstance().getServerHome() + "helpdesk.html?act=" + act
				+ LoginServiceImpl.createKey(customer.getId(), user.getId())
				+ (customer.getId() > 0 ? "&c=" + customer.getUrlTail() : "");
	}
}
