/*
 * Serializable bean for one software title. SoftwareItem compares items by this object's name and
 * version alone, so id and manufacturer play no part there, and a null name or version matches
 * only another null.
 */
package com.allarel.inventory;

/**
 * A software title (software_t).
 */
public class Software extends InventoryObject {
	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String version;
	private String manufacturer;

	public Software() {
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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
}
