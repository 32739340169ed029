/*
 * Holds one mail domain with the id of the customer it belongs to, as a plain serializable bean.
 */
package com.fentenia.data;

import java.io.Serializable;

/**
 * A mail domain of an organization (a fm_domain row).
 */
public class Domain implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private long customerId;
	/**
	 * The domain text as given; setDomain stores it with no trimming or checks.
	 */
	private String domain;

	public Domain() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
