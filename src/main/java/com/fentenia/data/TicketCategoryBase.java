/*
 * Holds a category's ID, name and description; categories and sub-categories share it by
 * subclassing.
 */
package com.fentenia.data;

import java.io.Serializable;

/**
 * Common part of ticket categories and sub-categories.
 */
public class TicketCategoryBase implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, not -1, so a new category reads as ID 0 until setID is called.
	 */
	private long id;
	private String category;
	private String description;

	public TicketCategoryBase() {
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}
