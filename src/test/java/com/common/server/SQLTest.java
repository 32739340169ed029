/*
 * Checks the time-zone conversion expression built by SQL, once run on the database and once in
 * the case with no target zone.
 */
package com.common.server;

import static com.fentenia.server.TicketTestSupport.rows;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;

public class SQLTest {

	@Test
	public void convertTzShiftsOnTheServerAndLeavesAFieldWithoutZones() throws Exception {
		String from = Dao.getTzInHour(TimeZone.getTimeZone("UTC").getRawOffset());
		String to = Dao.getTzInHour(TimeZone.getTimeZone("Asia/Shanghai").getRawOffset());
		String field = SQL.getInstance().getConvertTzField("CAST('2024-01-31 20:30:00' AS DATETIME)", from, to);
		// 20:30 in UTC plus eight hours is 04:30, so both the date part and the text roll over to
		// the next day.
		assertEquals(Arrays.asList("2024-02-01|2024-02-01 04:30:00"), rows("SELECT CAST(" + field + " AS DATE), CAST(" + field + " AS CHAR)"));
		// With a null target zone, the field comes back unchanged.
		assertEquals("t.CREATE_DATE_C", SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", "+08:00", null));
	}
}
