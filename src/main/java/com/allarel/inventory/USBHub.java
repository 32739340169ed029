package com.allarel.inventory;

/**
 * A component row of usb_hub_t.
 */
public class USBHub extends Component {
	private static final long serialVersionUID = 1L;

	public USBHub() {
	}
}
