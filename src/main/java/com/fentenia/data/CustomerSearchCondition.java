package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Criteria of the customer search: a part of the name or URL tail and a creation date range, each optional (null).
 */
public class CustomerSearchCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private Date startDate;
	private Date endDate;

	public CustomerSearchCondition() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
