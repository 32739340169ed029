package com.common.server;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A day as a chart category: ordered by time, shown as month-day (e.g. "03-15"). */
public class ShortDate implements Comparable<ShortDate> {
	private final Date date;

	public ShortDate(Date date) {
		this.date = date;
	}

	public int compareTo(ShortDate o) {
		return date.compareTo(o.date);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ShortDate && date.equals(((ShortDate) o).date);
	}

	@Override
	public int hashCode() {
		return date.hashCode();
	}

	@Override
	public String toString() {
		return new SimpleDateFormat("MM-dd").format(date);
	}
}
