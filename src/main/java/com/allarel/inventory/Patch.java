/*
 * Serializable bean for one operating system patch, which CustomerPatchInfo wraps with a
 * per-customer install count. Its typed fields are separate from the properties map it inherits
 * from InventoryObject, so setting one never changes the other.
 */
package com.allarel.inventory;

/**
 * An operating system patch (patch_t).
 */
public class Patch extends InventoryObject {
	private static final long serialVersionUID = 1L;

	private long id;
	private String hotfixID;
	private String description;
	private String details;
	private String servicePack;

	public Patch() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHotfixID() {
		return hotfixID;
	}

	public void setHotfixID(String hotfixID) {
		this.hotfixID = hotfixID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getServicePack() {
		return servicePack;
	}

	public void setServicePack(String servicePack) {
		this.servicePack = servicePack;
	}
}
