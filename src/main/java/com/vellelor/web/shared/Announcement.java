package com.vellelor.web.shared;

import java.io.Serializable;
import java.util.Date;

/**
 * A news item or the welcome page of a customer (a fm_announcement row). Type 0 is news, 1 the welcome page.
 * A summary holds only the start of the content.
 */
public class Announcement implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String title;
	private String content;
	private boolean summary;
	private Date from;
	private Date to;
	private int type;
	private boolean visibleToEndUser;

	public Announcement() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSummary() {
		return summary;
	}

	public void setSummary(boolean summary) {
		this.summary = summary;
	}

	public Date getFrom() {
		return from;
	}

	public void setFrom(Date from) {
		this.from = from;
	}

	public Date getTo() {
		return to;
	}

	public void setTo(Date to) {
		this.to = to;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean visibleToEndUser() {
		return visibleToEndUser;
	}

	public void setVisibleToEndUser(boolean visibleToEndUser) {
		this.visibleToEndUser = visibleToEndUser;
	}
}
