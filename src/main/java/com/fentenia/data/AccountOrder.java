/*
 * Holds one order's values as plain fields, written by setters and read by getters with no checks,
 * so any value, null included, is kept as given.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * One billing order of a customer (a fm_billing row).
 * The subscription URL is read as getSubscriptionURL() and written as setSubscriptionUrl(); both use one field.
 */
public class AccountOrder implements Serializable {
	/**
	 * A fixed serialVersionUID lets serialized orders still be read after compatible field
	 * changes, as long as it stays 1.
	 */
	private static final long serialVersionUID = 1L;

	private long customerId;
	private String orderID;
	private String invoiceUrl;
	private String subscriptionID;
	private String subscriptionUrl;
	private String edition;
	/**
	 * The agent count is 0 when it is never set.
	 */
	private int agents;
	/**
	 * The setter keeps the caller's Date object and the getter returns that same object, so
	 * changing it elsewhere changes this order's date.
	 */
	private Date date;

	public AccountOrder() {
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public String getInvoiceUrl() {
		return invoiceUrl;
	}

	public void setInvoiceUrl(String invoiceUrl) {
		this.invoiceUrl = invoiceUrl;
	}

	public String getSubscriptionID() {
		return subscriptionID;
	}

	public void setSubscriptionID(String subscriptionID) {
		this.subscriptionID = subscriptionID;
	}

	public String getSubscriptionURL() {
		return subscriptionUrl;
	}

	public void setSubscriptionUrl(String subscriptionUrl) {
		this.subscriptionUrl = subscriptionUrl;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public int getAgents() {
		return agents;
	}

	public void setAgents(int agents) {
		this.agents = agents;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
