/*
 * Holds a service's name, display name and description as a plain serializable bean; each field
 * stays null until its setter is called.
 */
package com.allarel.web.common;

import java.io.Serializable;

/**
 * A Windows service reported by an agent (service_t).
 */
public class Service implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String displayName;
	private String description;

	public Service() {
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
