package com.allarel.inventory;

/**
 * A component row of sound_t.
 */
public class Sound extends Component {
	private static final long serialVersionUID = 1L;

	public Sound() {
	}
}
