package com.allarel.inventory;

/**
 * A component row of usb_controller_t.
 */
public class USBController extends Component {
	private static final long serialVersionUID = 1L;

	public USBController() {
	}
}
