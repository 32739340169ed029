package com.allarel.inventory;

/**
 * A component row of monitor_t.
 */
public class Monitor extends Component {
	private static final long serialVersionUID = 1L;

	public Monitor() {
	}
}
