package com.allarel.inventory;

/**
 * A component row of cdrom_t.
 */
public class CDRom extends Component {
	private static final long serialVersionUID = 1L;

	public CDRom() {
	}
}
