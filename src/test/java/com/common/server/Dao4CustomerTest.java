package com.common.server;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.Test;

public class Dao4CustomerTest {

	private static long addCustomer(String dataSource) throws Exception {
		long id = Dao.nextID();
		Connection conn = DBUtils.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO customer_t (CUSTOMER_ID_C, CUSTOMER_NAME_C, DATASOURCE_C, URL_TAIL_C) VALUES (?,?,?,?)");
			ps.setLong(1, id);
			ps.setString(2, "dao4customer" + id);
			ps.setString(3, dataSource);
			ps.setString(4, "tail" + id);
			ps.executeUpdate();
			ps.close();
		} finally {
			conn.close();
		}
		return id;
	}

	@Test
	public void localCustomerGetsTheLocalDatabase() throws Exception {
		long id = addCustomer("ds");
		Connection conn = new Dao4Customer(id).getConnection();
		try {
			assertTrue(conn.isValid(2));
		} finally {
			conn.close();
		}
		assertEquals("tail" + id, DBUtils.getCustomer(id).getUrlTail());
	}

	@Test(expected = SQLException.class)
	public void customerOfAnUnknownDataSourceFailsWithSqlException() throws Exception {
		new Dao4Customer(addCustomer("nowhere")).getConnection();
	}

	@Test
	public void localDataSourceNames() {
		assertTrue(DBUtils.isInLocalDB(null));
		assertTrue(DBUtils.isInLocalDB(""));
		assertTrue(DBUtils.isInLocalDB("ds"));
		assertFalse(DBUtils.isInLocalDB("remote"));
	}
}
