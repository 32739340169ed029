package com.allarel.web.client;

import com.google.gwt.core.client.GWT;

/**
 * What the desktop's screens share: the texts of the user's language.
 */
public class AppGlobal {
	private static AppConstants constants;

	public static AppConstants getConstants() {
		if (constants == null) {
			constants = GWT.create(AppConstants.class);
		}
		return constants;
	}
}
