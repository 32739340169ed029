package com.allarel.inventory;

/**
 * A component row of serial_port_t.
 */
public class SerialPort extends Component {
	private static final long serialVersionUID = 1L;

	public SerialPort() {
	}
}
