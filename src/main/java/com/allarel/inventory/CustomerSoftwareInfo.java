/*
 * Serializable bean that ties one software title to a customer's licence data and install count.
 * It holds no logic of its own, and SoftwareItem reads its software to decide equality.
 */
package com.allarel.inventory;

import java.util.Date;

/**
 * A software as one customer has it: its licence (software_license_t) and how many installs it has.
 */
public class CustomerSoftwareInfo extends InventoryObject {
	private static final long serialVersionUID = 1L;

	/**
	 * SoftwareItem.equals and hashCode go through this object's name and version, so replacing it
	 * changes how an item compares.
	 */
	private Software software;
	private int type;
	/**
	 * Compared with count by the licence-count queries: type 1 means fewer licences than installs,
	 * 2 more and 3 as many.
	 */
	private long licenseCount;
	private Date purchaseDate;
	private Date expiryDate;
	private long count;

	public CustomerSoftwareInfo() {
	}

	public Software getSoftware() {
		return software;
	}

	public void setSoftware(Software software) {
		this.software = software;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getLicenseCount() {
		return licenseCount;
	}

	public void setLicenseCount(long licenseCount) {
		this.licenseCount = licenseCount;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
