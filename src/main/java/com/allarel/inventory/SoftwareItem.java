/*
 * One uploaded software entry that links a CustomerSoftwareInfo to an install date. Equality and
 * hash code follow the linked software's name and version, so items can key hash sets and maps by
 * title, and install date, licence data and ids are ignored.
 */
package com.allarel.inventory;

import java.util.Date;

/**
 * One software (or patch) entry of an agent's inventory upload. Two items are equal when their
 * software has the same name and version.
 */
public class SoftwareItem extends InventoryObject {
	private static final long serialVersionUID = 1L;

	private CustomerSoftwareInfo customerSoftwareInfo;
	private Date installDate;

	public SoftwareItem() {
	}

	public CustomerSoftwareInfo getCustomerSoftwareInfo() {
		return customerSoftwareInfo;
	}

	public void setCustomerSoftwareInfo(CustomerSoftwareInfo customerSoftwareInfo) {
		this.customerSoftwareInfo = customerSoftwareInfo;
	}

	public Software getSoftware() {
		// Null when no CustomerSoftwareInfo is set, so equals and hashCode treat an unlinked item
		// as having no software.
		return customerSoftwareInfo == null ? null : customerSoftwareInfo.getSoftware();
	}

	public Date getInstallDate() {
		return installDate;
	}

	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SoftwareItem)) {
			return false;
		}
		Software a = getSoftware();
		Software b = ((SoftwareItem) o).getSoftware();
		// Two items without software are equal, and an item with software never equals one
		// without.
		if (a == null || b == null) {
			return a == b;
		}
		return same(a.getName(), b.getName()) && same(a.getVersion(), b.getVersion());
	}

	private static boolean same(String a, String b) {
		// Null-aware match: two nulls count as the same.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		Software s = getSoftware();
		// Unlinked items hash to 0, which agrees with equals treating them as equal to each other.
		if (s == null) {
			return 0;
		}
		// Computes name hash times 31 plus version hash, with a null part counting as 0. For
		// example, hashes 2 and 5 give 67, so items that are equal always hash alike.
		return (s.getName() == null ? 0 : s.getName().hashCode()) * 31
				+ (s.getVersion() == null ? 0 : s.getVersion().hashCode());
	}
}
