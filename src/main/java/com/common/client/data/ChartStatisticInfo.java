/*
 * Holds a chart entry's key as text, its numeric value and a colour built from three channels.
 */
package com.common.client.data;

import java.io.Serializable;

/** One legend entry of a chart: the key, its value and its colour ("#rrggbb"). */
public class ChartStatisticInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Keys of the agent status chart. */
	public static class KeyTypes {
		public static final String AGENT_OFFLINE = "Offline";
		public static final String AGENT_ONLINE_NO_UI = "Online (no user logged on)";
		public static final String AGENT_ONLINE = "Online";
	}

	private String key;
	private Number value;
	private String color;

	public ChartStatisticInfo() {
	}

	public String getKey() {
		return key;
	}

	@SuppressWarnings("rawtypes")
	public void setKey(Comparable key) {
		// Any Comparable is stored through toString, so a key of 5 becomes "5"; null stays null.
		this.key = key == null ? null : key.toString();
	}

	public Number getValue() {
		return value;
	}

	public void setValue(Number value) {
		this.value = value;
	}

	public void setColor(int r, int g, int b) {
		color = "#" + hex(r) + hex(g) + hex(b);
	}

	private static String hex(int c) {
		// Masking keeps the low byte, so 300 gives "2c" and -1 gives "ff"; a single digit gets a
		// leading zero, e.g. 10 gives "0a".
		String s = Integer.toHexString(c & 0xff);
		return s.length() < 2 ? "0" + s : s;
	}
}
