package com.common.client.data;

import java.io.Serializable;

/** An SMTP account that mail is sent through (a fm_smtp_t row). */
public class SMTPSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private long customerID;
	private String host;
	private int port;
	private boolean secure;
	private String username;
	private String password;
	private String from;
	private String bcc;

	public SMTPSettings() {
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** Whether the connection is SSL. */
	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The sender address. */
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/** Addresses (comma separated) that get a blind copy of every mail; may be null. */
	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}
}
