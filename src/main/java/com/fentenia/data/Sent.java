/*
 * Record of one mail the help desk has sent: its subject, sender, recipient and date.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A mail the help desk has sent.
 */
public class Sent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String subject;
	private String from;
	private String to;
	private Date date;

	public Sent() {
	}

	/**
	 * Only getters are declared, so a newly constructed instance has every field null.
	 */
	public String getSubject() {
		return subject;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public Date getDate() {
		return date;
	}
}
