package com.allarel.inventory;

/**
 * A component row of processor_t.
 */
public class Processor extends Component {
	private static final long serialVersionUID = 1L;

	public Processor() {
	}
}
