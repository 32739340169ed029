package com.allarel.inventory;

/**
 * A component row of harddisk_t.
 */
public class HardDisk extends Component {
	private static final long serialVersionUID = 1L;

	public HardDisk() {
	}
}
