package com.fentenia.data;

import java.io.Serializable;
import java.util.List;

/**
 * An organization of end users (a fm_organization row) with its mail domains. An ID of -1 means a new organization.
 * Two organizations are equal when their IDs are (they are set and map keys).
 */
public class Organization implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id = -1;
	private long customerId;
	private String name;
	private String description;
	private Group group;
	private boolean shared;
	private List<Domain> domains;

	public Organization() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public boolean shared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public List<Domain> getDomains() {
		return domains;
	}

	public void setDomains(List<Domain> domains) {
		this.domains = domains;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Organization))
			return false;
		return id == ((Organization) obj).id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
