/*
 * Carries one notification mail as plain serializable data: the recipient user, subject, content
 * and language code, plus two flags that tell the sender how to handle it. Nothing here sends or
 * checks anything; each setter stores its argument as is.
 */
package com.fentenia.data;

import java.io.Serializable;

/**
 * A notification mail: recipient, subject and content in one language, and when it is sent.
 */
public class EmailNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	private User to;
	private String subject;
	private String content;
	private String lang;
	/**
	 * Tells the sender to add a validation URL when the recipient is not yet validated; false for
	 * a new object, like the other flag.
	 */
	private boolean appendValidationUrlIfNoValidated;
	/**
	 * The work-time flag, false unless set to true.
	 */
	private boolean checkInWorkTime;

	public EmailNotification() {
	}

	public User getTo() {
		return to;
	}

	public void setTo(User to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public boolean isAppendValidationUrlIfNoValidated() {
		return appendValidationUrlIfNoValidated;
	}

	public void setAppendValidationUrlIfNoValidated(boolean appendValidationUrlIfNoValidated) {
		this.appendValidationUrlIfNoValidated = appendValidationUrlIfNoValidated;
	}

	public void setCheckInWorkTime(boolean checkInWorkTime) {
		this.checkInWorkTime = checkInWorkTime;
	}
}
