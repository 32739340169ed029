/*
 * Holds the single keyword of an FAQ search; it is null until set, and the setter stores it
 * unchanged.
 */
package com.fentenia.data;

import java.io.Serializable;

/**
 * Full-text search criteria for FAQs.
 */
public class FAQSearchCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String keyword;

	public FAQSearchCondition() {
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
