package com.allarel.inventory;

/**
 * A component row of network_adapter_t.
 */
public class NetworkAdapter extends Component {
	private static final long serialVersionUID = 1L;

	public NetworkAdapter() {
	}
}
