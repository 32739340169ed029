package com.fentenia.data;

import java.io.Serializable;
import java.util.Map;

/**
 * Notifications that belong to no customer, by language: the mail sent when a customer is created.
 */
public class GlobalNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, EmailNotification> customerCreatedNotifications;

	public GlobalNotification() {
	}

	public void setCustomerCreatedNotifications(Map<String, EmailNotification> customerCreatedNotifications) {
		this.customerCreatedNotifications = customerCreatedNotifications;
	}
}
