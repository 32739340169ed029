package com.allarel.inventory;

import java.io.Serializable;

/**
 * Root of the inventory objects that an agent reports and the search returns.
 */
public class InventoryObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public InventoryObject() {
	}
}
