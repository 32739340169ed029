package com.allarel.inventory;

/**
 * A component row of motherboard_t.
 */
public class Motherboard extends Component {
	private static final long serialVersionUID = 1L;

	public Motherboard() {
	}
}
