package com.allarel.inventory;

/**
 * A computer listed under one installed software.
 */
public class ComputerBySoftware extends InventoryObject {
	private static final long serialVersionUID = 1L;

	public ComputerBySoftware() {
	}
}
