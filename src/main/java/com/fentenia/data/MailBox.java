package com.fentenia.data;

import java.io.Serializable;

/**
 * A mail account that the help desk reads tickets from.
 */
public class MailBox implements Serializable {
	private static final long serialVersionUID = 1L;

	private String email;

	public MailBox() {
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
