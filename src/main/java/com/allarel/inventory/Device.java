package com.allarel.inventory;

/**
 * A device of a customer (device_t).
 */
public class Device extends InventoryObject {
	private static final long serialVersionUID = 1L;

	public Device() {
	}
}
