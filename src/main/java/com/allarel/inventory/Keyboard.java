package com.allarel.inventory;

/**
 * A component row of keyboard_t.
 */
public class Keyboard extends Component {
	private static final long serialVersionUID = 1L;

	public Keyboard() {
	}
}
