package com.allarel.inventory;

/**
 * A component row of pointing_device_t.
 */
public class PointingDevice extends Component {
	private static final long serialVersionUID = 1L;

	public PointingDevice() {
	}
}
