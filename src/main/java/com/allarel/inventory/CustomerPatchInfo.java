package com.allarel.inventory;

/**
 * A patch as one customer has it, with the number of its installs.
 */
public class CustomerPatchInfo extends InventoryObject {
	private static final long serialVersionUID = 1L;

	private Patch patch;
	private long count;

	public CustomerPatchInfo() {
	}

	public Patch getPatch() {
		return patch;
	}

	public void setPatch(Patch patch) {
		this.patch = patch;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
