package com.allarel.inventory;

/**
 * A device that runs an agent (computer_t).
 */
public class Computer extends Device {
	private static final long serialVersionUID = 1L;

	public Computer() {
	}
}
