package com.common.server;

import static org.junit.Assert.*;

import java.util.Date;

import org.jfree.data.category.DefaultCategoryDataset;
import org.junit.Test;

public class ShortDateTest {

	@Test
	public void sameDayIsOneChartColumnAndDaysAreOrdered() {
		Date day1 = new Date(1700000000000L), day2 = new Date(1700000000000L + 86400000L);
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		dataset.addValue(1, "alerts", new ShortDate(day1));
		dataset.addValue(2, "alerts", new ShortDate(new Date(day1.getTime())));
		dataset.addValue(3, "alerts", new ShortDate(day2));
		assertEquals(2, dataset.getColumnCount());
		assertEquals(2, dataset.getValue("alerts", new ShortDate(day1)).intValue());
		assertTrue(new ShortDate(day1).compareTo(new ShortDate(day2)) < 0);
		assertTrue(new ShortDate(day2).toString().matches("\\d\\d-\\d\\d"));
	}
}
