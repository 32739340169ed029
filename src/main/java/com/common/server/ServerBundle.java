package com.common.server;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/** The server's texts (mail templates, chart labels, messages): com/common/server/ServerMessages*.properties. */
public class ServerBundle {
	private static final String BUNDLE = "com.common.server.ServerMessages";

	public static String getMessage(String key) {
		return ResourceBundle.getBundle(BUNDLE, Locale.ROOT).getString(key);
	}

	/** The text in the language of the request (its Accept-Language), else the default text. */
	public static String getMessage(HttpServletRequest request, String key) {
		return ResourceBundle.getBundle(BUNDLE, request.getLocale()).getString(key);
	}
}
