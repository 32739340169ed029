package com.common.server;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class SQLTest {

	@Test
	public void mysqlPagingReturnsTheRequestedRows() throws Exception {
		String prefix = "test.paging." + System.nanoTime() + ".";
		for (int i = 0; i < 5; i++)
			Dao.setProperty(prefix + i, "v" + i);
		String sql = "SELECT name_c FROM property_t WHERE name_c LIKE ? ORDER BY name_c";
		Connection conn = DBUtils.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(SQL.getInstance().getPagingSQL(sql, 1, 3));
			ps.setString(1, prefix + "%");
			ResultSet rs = ps.executeQuery();
			List<String> names = new ArrayList<String>();
			while (rs.next())
				names.add(rs.getString(1));
			rs.close();
			ps.close();
			assertEquals(3, names.size());
			assertEquals(prefix + "1", names.get(0));
			assertEquals(prefix + "3", names.get(2));
		} finally {
			conn.close();
		}
	}

	@Test
	public void convertTzShiftsOnTheServer() throws Exception {
		String from = Dao.getTzInHour(TimeZone.getTimeZone("UTC").getRawOffset());
		String to = Dao.getTzInHour(TimeZone.getTimeZone("Asia/Shanghai").getRawOffset());
		String field = SQL.getInstance().getConvertTzField("CAST('2024-01-31 20:30:00' AS DATETIME)", from, to);
		Connection conn = DBUtils.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT CAST(" + field + " AS DATE), " + field);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals("2024-02-01", rs.getString(1));
			assertEquals("2024-02-01 04:30:00", rs.getString(2).substring(0, 19));
			rs.close();
			ps.close();
		} finally {
			conn.close();
		}
	}

	@Test
	public void convertTzLeavesTheFieldWithoutZones() {
		assertEquals("t.CREATE_DATE_C", SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", null, null));
		assertEquals("t.CREATE_DATE_C", SQL.getInstance().getConvertTzField("t.CREATE_DATE_C", "+08:00", null));
	}
}
