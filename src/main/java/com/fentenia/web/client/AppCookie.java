package com.fentenia.web.client;

import com.google.gwt.user.client.Cookies;

/** The help desk's cookies (e.g. _Tid, the ticket to open after login), for the session of the browser. */
public class AppCookie {

	public static void setCookie(String name, String value) {
		Cookies.setCookie(name, value);
	}
}
