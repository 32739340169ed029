/*
 * Pairs an address replies are sent from with the SMTP settings used to send them.
 */
package com.fentenia.data;

import com.common.client.data.SMTPSettings;
import java.io.Serializable;

/**
 * An address replies are sent from, with the SMTP server that sends them.
 */
public class ReplyEmail implements Serializable {
	private static final long serialVersionUID = 1L;

	private String email;
	private SMTPSettings smtpSetting;
	/**
	 * Marks the default reply address; isDefault and setDefault read and write it, and a new
	 * object starts false.
	 */
	private boolean defaultEmail;

	public ReplyEmail() {
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public SMTPSettings getSmtpSetting() {
		return smtpSetting;
	}

	public void setSmtpSetting(SMTPSettings smtpSetting) {
		this.smtpSetting = smtpSetting;
	}

	public boolean isDefault() {
		return defaultEmail;
	}

	public void setDefault(boolean defaultEmail) {
		this.defaultEmail = defaultEmail;
	}
}
