/*
 * Groups one customer's notification setup: the ticket rule for end users on receipt and three
 * mail maps, each keyed by language. Getters return the stored objects themselves and setters
 * replace the reference, so a map passed in stays shared with its caller.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Map;

/**
 * The notification settings of a customer: the rule that mails the requester when a ticket is received, and the
 * mails for password reset, account registration and added e-mail addresses, each by language.
 */
public class NotificationRules implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive id, so it is 0 until set, while the map fields start null.
	 */
	private long customerID;
	private TicketRule received4EndUser;
	/**
	 * Each of the three maps goes from a language string to the EmailNotification in that
	 * language; get returns null for a language with no entry.
	 */
	private Map<String, EmailNotification> resetPasswordNotifications;
	private Map<String, EmailNotification> accountRegisterNotifications;
	private Map<String, EmailNotification> userAddEmailNotifications;

	public NotificationRules() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public TicketRule getReceived4EndUser() {
		return received4EndUser;
	}

	public void setReceived4EndUser(TicketRule received4EndUser) {
		this.received4EndUser = received4EndUser;
	}

	/**
	 * Returns the map itself, not a copy, so edits made through it change these rules.
	 */
	public Map<String, EmailNotification> getResetPasswordNotifications() {
		return resetPasswordNotifications;
	}

	public void setResetPasswordNotifications(Map<String, EmailNotification> resetPasswordNotifications) {
		this.resetPasswordNotifications = resetPasswordNotifications;
	}

	public Map<String, EmailNotification> getAccountRegisterNotifications() {
		return accountRegisterNotifications;
	}

	public void setAccountRegisterNotifications(Map<String, EmailNotification> accountRegisterNotifications) {
		this.accountRegisterNotifications = accountRegisterNotifications;
	}

	public Map<String, EmailNotification> getUserAddEmailNotifications() {
		return userAddEmailNotifications;
	}

	public void setUserAddEmailNotifications(Map<String, EmailNotification> userAddEmailNotifications) {
		this.userAddEmailNotifications = userAddEmailNotifications;
	}
}
