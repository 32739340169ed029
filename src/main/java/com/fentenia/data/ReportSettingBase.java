package com.fentenia.data;

import java.io.Serializable;

/**
 * Common part of a saved report setting (stored as XML in fm_ticket_report_t). An ID of -1 means not yet stored.
 */
public class ReportSettingBase implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id = -1;
	private String name;

	public ReportSettingBase() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
