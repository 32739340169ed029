package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A file attached to a ticket or comment: the stored name (path) and the name shown. An ID of -1 means not yet stored.
 */
public class Attach implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id = -1;
	private String name;
	private String displayName;
	private Date uploadDate;

	public Attach() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}
}
