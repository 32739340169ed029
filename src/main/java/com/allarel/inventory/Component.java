package com.allarel.inventory;

/**
 * A hardware component of a device (component_t).
 */
public class Component extends InventoryObject {
	private static final long serialVersionUID = 1L;

	public Component() {
	}
}
