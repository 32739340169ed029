package com.allarel.inventory;

/**
 * A component row of bios_t.
 */
public class BIOS extends Component {
	private static final long serialVersionUID = 1L;

	public BIOS() {
	}
}
