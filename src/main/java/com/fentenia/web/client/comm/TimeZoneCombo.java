/*
 * Fills a non-editable combo from ZONES, read as id and offset pairs, and labels each entry with
 * its offset as signed hours and minutes.
 */
package com.fentenia.web.client.comm;

import com.common.client.data.TimeZoneData;
import com.common.client.ui.SimpleComboBox2;
import com.extjs.gxt.ui.client.widget.form.ComboBox.TriggerAction;

/** A choice of time zones (id and standard offset from UTC in minutes), shown as "(UTC+08:00) Asia/Shanghai". */
public class TimeZoneCombo extends SimpleComboBox2<TimeZoneData> {
	private static final String[] ZONES = {"Pacific/Honolulu", "-600", "America/Anchorage", "-540", "America/Los_Angeles", "-480",
			"America/Denver", "-420", "America/Chicago", "-360", "America/New_York", "-300", "America/Sao_Paulo", "-180", "UTC", "0", "Etc/UTC", "0",
			"Europe/London", "0", "Europe/Paris", "60", "Europe/Berlin", "60", "Europe/Athens", "120", "Europe/Moscow", "180",
			"Asia/Dubai", "240", "Asia/Kolkata", "330", "Asia/Bangkok", "420", "Asia/Shanghai", "480", "Asia/Tokyo", "540",
			"Australia/Sydney", "600", "Pacific/Auckland", "720"};

	public TimeZoneCombo() {
		setEditable(false);
		setTriggerAction(TriggerAction.ALL);
		for (int i = 0; i < ZONES.length; i += 2) {
			TimeZoneData zone = new TimeZoneData(ZONES[i]);
			// Example: "330" gives minutes 330, 330/60 = 5 and 330%60 = 30, so "(UTC+05:30)
			// Asia/Kolkata"; "-600" gives "(UTC-10:00) Pacific/Honolulu".
			int offset = Integer.parseInt(ZONES[i + 1]);
			zone.setOffset(offset);
			int minutes = Math.abs(offset);
			add(zone, "(UTC" + (offset < 0 ? "-" : "+") + two(minutes / 60) + ":" + two(minutes % 60) + ") " + ZONES[i]);
		}
	}

	/**
	 * Pads to two digits, so 5 becomes "05" and 30 stays "30".
	 */
	private static String two(int n) {
		return n < 10 ? "0" + n : "" + n;
	}
}
