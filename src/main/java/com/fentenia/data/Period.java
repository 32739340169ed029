package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * The time span of a report or chart: either fixed days (from and to, both whole days) or the last n days up to
 * today.
 */
public abstract class Period implements Serializable {
	private static final long serialVersionUID = 1L;

	public Period() {
	}

	/**
	 * From the day of "from" through the day of "to".
	 */
	public static class AbsolutePeriod extends Period {
		private static final long serialVersionUID = 1L;

		private Date from;
		private Date to;

		public AbsolutePeriod() {
		}

		public Date getFrom() {
			return from;
		}

		public Date getTo() {
			return to;
		}
	}

	/**
	 * The last "days" days, today included.
	 */
	public static class RelativePeriod extends Period {
		private static final long serialVersionUID = 1L;

		private int days;

		public RelativePeriod() {
		}

		public int getDays() {
			return days;
		}

		public void setDays(int days) {
			this.days = days;
		}
	}
}
