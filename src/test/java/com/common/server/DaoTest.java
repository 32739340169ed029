package com.common.server;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DaoTest {

	@Test
	public void nextIdGivesDistinctGrowingIds() {
		Set<Long> ids = new HashSet<Long>();
		long last = 0;
		for (int i = 0; i < 20; i++) {
			long id = Dao.nextID();
			assertTrue(id > last);
			assertEquals(16, String.valueOf(id).length());
			last = id;
			ids.add(id);
		}
		assertEquals(20, ids.size());
	}

	@Test
	public void propertySetIsReadBackAndReplaced() throws Exception {
		String key = "test.property." + System.nanoTime();
		assertNull(Dao.getProperty(key));
		Dao.setProperty(key, "one");
		assertEquals("one", Dao.getProperty(key));
		Dao.setProperty(key, "two");
		assertEquals("two", Dao.getProperty(key));
	}

	@Test
	public void recordCountReadsTheCountQuery() throws Exception {
		String prefix = "test.count." + System.nanoTime() + ".";
		for (int i = 0; i < 3; i++)
			Dao.setProperty(prefix + i, "v");
		Connection conn = DBUtils.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(
					SQL.getInstance().count("SELECT name_c FROM property_t WHERE name_c LIKE ? ORDER BY name_c"));
			ps.setString(1, prefix + "%");
			assertEquals(3, Dao.getRecordCount(ps));
			ps.close();
		} finally {
			conn.close();
		}
	}

	@Test
	public void tzInHourFormatsSignHoursAndMinutes() {
		assertEquals("+08:00", Dao.getTzInHour(8 * 3600000));
		assertEquals("-04:30", Dao.getTzInHour(-(4 * 3600000 + 30 * 60000)));
		assertEquals("+00:00", Dao.getTzInHour(0));
		assertEquals("+12:45", Dao.getTzInHour(12 * 3600000 + 45 * 60000));
	}

	@Test
	public void passwordEncryptionRoundTrips() {
		String stored = Dao.encryptPassword("s3cret pässword");
		assertFalse(stored.contains("s3cret"));
		assertEquals("s3cret pässword", Dao.decryptPassword(stored, "DaoTest"));
		assertNull(Dao.decryptPassword("not-a-stored-password", "DaoTest"));
		assertNull(Dao.encryptPassword(null));
		assertNull(Dao.decryptPassword(null, "DaoTest"));
	}
}
