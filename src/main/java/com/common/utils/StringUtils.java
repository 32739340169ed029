package com.common.utils;

/** String helpers of the server. */
public class StringUtils {

	/** src with every occurrence of token (taken literally) replaced by value; null stays null. */
	public static String replaceString(String src, String token, String value) {
		if (src == null || token == null || token.length() == 0)
			return src;
		StringBuilder sb = new StringBuilder();
		int from = 0, at;
		while ((at = src.indexOf(token, from)) >= 0) {
			sb.append(src, from, at).append(value);
			from = at + token.length();
		}
		return sb.append(src.substring(from)).toString();
	}

	/** Whether s is a non-empty string of the digits 0-9 only. */
	public static boolean isDigit(String s) {
		if (s == null || s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}

	/** The text of an HTML fragment: comments, scripts, styles and tags removed (entities stay as they are). */
	public static String stripHtmlTags(String html) {
		if (html == null)
			return null;
		return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "")
				.replaceAll("(?s)<!--.*?-->", "")
				.replaceAll("<[^>]*>", "");
	}
}
