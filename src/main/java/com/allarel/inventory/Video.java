package com.allarel.inventory;

/**
 * A component row of video_t.
 */
public class Video extends Component {
	private static final long serialVersionUID = 1L;

	public Video() {
	}
}
