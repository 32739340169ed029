package com.fentenia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class WorkTimeTest {

	@Test
	public void defaultIsMondayToFridayNineToFive() {
		WorkTime wt = new WorkTime();
		wt.resetWorkTime();
		assertNull(wt.getWorkDayTime(Calendar.SUNDAY));
		assertNull(wt.getWorkDayTime(Calendar.SATURDAY));
		assertEquals(480, wt.getWorkDayTime(Calendar.MONDAY).getTotalMinutes());
		assertEquals(480, wt.getWorkDayTime(Calendar.FRIDAY).getTotalMinutes());
		assertEquals("2=09:00-17:00;3=09:00-17:00;4=09:00-17:00;5=09:00-17:00;6=09:00-17:00", wt.toString());
	}

	@Test
	public void storedTextIsReadBack() {
		WorkTime wt = new WorkTime();
		wt.setWorkTime("1=10:30-14:00;7=08:00-12:15");
		assertEquals("1=10:30-14:00;7=08:00-12:15", wt.toString());
		assertEquals(210, wt.getWorkDayTime(Calendar.SUNDAY).getTotalMinutes());
		assertNull(wt.getWorkDayTime(Calendar.MONDAY));
		wt.setWorkTime("");
		assertEquals("", wt.toString());
	}

	@Test
	public void minutesWorkedBeforeATimeStayWithinTheDay() {
		WorkTime wt = new WorkTime();
		wt.resetWorkTime();
		WorkTime.WorkDayTime day = wt.getWorkDayTime(Calendar.TUESDAY);
		assertEquals(0, day.getTotalMinutes(7, 0));
		assertEquals(0, day.getTotalMinutes(9, 0));
		assertEquals(150, day.getTotalMinutes(11, 30));
		assertEquals(480, day.getTotalMinutes(17, 0));
		assertEquals(480, day.getTotalMinutes(23, 59));
	}

	@Test
	public void periodIncludesStartButNotEnd() {
		WorkTime wt = new WorkTime();
		wt.resetWorkTime();
		WorkTime.WorkDayTime day = wt.getWorkDayTime(Calendar.WEDNESDAY);
		assertFalse(day.inPeriod(8, 59));
		assertTrue(day.inPeriod(9, 0));
		assertTrue(day.inPeriod(16, 59));
		assertFalse(day.inPeriod(17, 0));
	}
}
