package com.fentenia.data;

import java.io.Serializable;

/**
 * A customer's working hours: for each day of the week (numbered as java.util.Calendar does, 1
 * Sunday to 7 Saturday) one period from a start to an end time, or none for a day off.
 * <p>
 * Stored as text (toString / setWorkTime): the working days separated by ';', each as
 * "day=HH:mm-HH:mm", e.g. "2=09:00-17:00;3=09:00-17:00". The default (resetWorkTime) is Monday to
 * Friday, 09:00 to 17:00.
 */
public class WorkTime implements Serializable {
	private static final long serialVersionUID = 1L;

	private WorkDayTime[] days = new WorkDayTime[8];

	public WorkTime() {
	}

	/** The hours of a day of the week (Calendar.SUNDAY .. Calendar.SATURDAY), null on a day off. */
	public WorkDayTime getWorkDayTime(int dayOfWeek) {
		if (dayOfWeek < 1 || dayOfWeek > 7)
			return null;
		return days[dayOfWeek];
	}

	/** Monday to Friday, 09:00 to 17:00. */
	public void resetWorkTime() {
		days = new WorkDayTime[8];
		for (int day = 2; day <= 6; day++)
			days[day] = new WorkDayTime(9 * 60, 17 * 60);
	}

	/** Reads the stored text form (see the class comment); days not named are days off. */
	public void setWorkTime(String workTime) {
		days = new WorkDayTime[8];
		if (workTime == null)
			return;
		for (String entry : workTime.split(";")) {
			entry = entry.trim();
			if (entry.length() == 0)
				continue;
			int eq = entry.indexOf('=');
			int dash = entry.indexOf('-', eq);
			int day = Integer.parseInt(entry.substring(0, eq).trim());
			days[day] = new WorkDayTime(parseMinutes(entry.substring(eq + 1, dash)), parseMinutes(entry.substring(dash + 1)));
		}
	}

	private static int parseMinutes(String time) {
		int colon = time.indexOf(':');
		return Integer.parseInt(time.substring(0, colon).trim()) * 60 + Integer.parseInt(time.substring(colon + 1).trim());
	}

	private static String formatMinutes(int minutes) {
		int h = minutes / 60;
		int m = minutes % 60;
		return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
	}

	/** The stored text form, read back by setWorkTime. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int day = 1; day <= 7; day++) {
			if (days[day] == null)
				continue;
			if (sb.length() > 0)
				sb.append(';');
			sb.append(day).append('=').append(days[day].toString());
		}
		return sb.toString();
	}

	/**
	 * The working period of one day, from start to end in minutes after midnight (start included,
	 * end not).
	 */
	public static class WorkDayTime implements Serializable {
		private static final long serialVersionUID = 1L;

		private int start;
		private int end;

		WorkDayTime(int start, int end) {
			this.start = start;
			this.end = end;
		}

		/** The minutes worked in the whole day. */
		public int getTotalMinutes() {
			return Math.max(end - start, 0);
		}

		/** The minutes worked in this day before the given time. */
		public int getTotalMinutes(int hour, int minute) {
			int time = hour * 60 + minute;
			return Math.min(Math.max(time - start, 0), getTotalMinutes());
		}

		/** Whether the given time is within the working period. */
		public boolean inPeriod(int hour, int minute) {
			int time = hour * 60 + minute;
			return time >= start && time < end;
		}

		@Override
		public String toString() {
			return formatMinutes(start) + "-" + formatMinutes(end);
		}
	}
}
