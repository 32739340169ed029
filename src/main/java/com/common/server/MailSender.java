/*
 * Builds a JavaMail session from the account settings on each call and composes one MIME message
 * with sender, recipients, an optional bcc list, subject and sent date. It then opens a transport
 * of the same protocol, sends the message and closes the transport. Every MessagingException along
 * the way is logged and turned into a false result, so callers learn of failure only through the
 * return value.
 */
package com.common.server;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import com.common.client.data.SMTPSettings;

/** Sends mail through an SMTP account. */
public class MailSender {
	static Log _logger = LogFactory.getLog(MailSender.class);

	private final SMTPSettings smtp;

	public MailSender(SMTPSettings smtp) {
		this.smtp = smtp;
	}

	/**
	 * Sends one mail to the recipients (and the account's bcc addresses), with the content in the given type
	 * (e.g. "text/html;charset=UTF-8"). No caller attaches files: attachments is null in every call.
	 *
	 * @return whether the mail was sent; errors are logged
	 */
	public boolean sendMail(String[] to, String subject, String content, String contentType, File[] attachments) {
		Properties props = new Properties();
		// The protocol name is also the middle of each property key, e.g. "mail.smtps.host" for a
		// secure account, so the keys match the transport opened below.
		String protocol = smtp.isSecure() ? "smtps" : "smtp";
		props.put("mail.transport.protocol", protocol);
		props.put("mail." + protocol + ".host", smtp.getHost());
		props.put("mail." + protocol + ".port", String.valueOf(smtp.getPort()));
		// A null or empty username means no authentication: auth is put as "false" and connect()
		// runs without credentials.
		boolean auth = smtp.getUsername() != null && smtp.getUsername().length() > 0;
		props.put("mail." + protocol + ".auth", String.valueOf(auth));
		Session session = Session.getInstance(props);
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(smtp.getFrom()));
			for (String rcpt : to)
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(rcpt));
			// The bcc setting is parsed as a comma-separated address list; a null or blank setting
			// adds no bcc recipients.
			if (smtp.getBcc() != null && smtp.getBcc().trim().length() > 0)
				message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(smtp.getBcc()));
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			message.setContent(content, contentType);
			Transport transport = session.getTransport(protocol);
			try {
				if (auth)
					transport.connect(smtp.getHost(), smtp.getPort(), smtp.getUsername(), smtp.getPassword());
				else
					transport.connect();
				message.saveChanges();
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				// Closing in finally frees the connection even when connect or send throws; that
				// exception still reaches the catch and gives false.
				transport.close();
			}
			return true;
		} catch (MessagingException e) {
			_logger.error("Mail to " + java.util.Arrays.toString(to) + " not sent", e);
		}
		return false;
	}
}
