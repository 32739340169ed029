package com.common.server;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.Test;

import com.fentenia.data.Customer;

public class CustomerDaoTest {

	@Test
	public void newCustomerGetsDefaultCategoriesOnce() throws Exception {
		long customerID = Dao.nextID();
		Connection conn = DBUtils.getConnection();
		try {
			CustomerDao.getInstance().initCategories(conn, customerID);
			CustomerDao.getInstance().initCategories(conn, customerID);
			PreparedStatement ps = conn.prepareStatement("SELECT CATEGORY_C FROM fm_category WHERE CUSTOMER_ID_C=? ORDER BY CATEGORY_C");
			ps.setLong(1, customerID);
			ResultSet rs = ps.executeQuery();
			StringBuilder names = new StringBuilder();
			while (rs.next())
				names.append(rs.getString(1)).append(',');
			ps.close();
			assertEquals("General,Hardware,Network,Software,", names.toString());
		} finally {
			conn.close();
		}
	}

	@Test
	public void lastLoginIsRecordedAndMovesOn() throws Exception {
		long customerID = Dao.nextID();
		CustomerDao.getInstance().updateLastLogin(customerID);
		Timestamp first = lastLogin(customerID);
		assertNotNull(first);
		Thread.sleep(1100);
		CustomerDao.getInstance().updateLastLogin(customerID);
		assertTrue(lastLogin(customerID).after(first));
	}

	private static Timestamp lastLogin(long customerID) throws Exception {
		Connection conn = DBUtils.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT last_login_c FROM customer_login_t WHERE customer_id_c=?");
			ps.setLong(1, customerID);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getTimestamp(1) : null;
		} finally {
			conn.close();
		}
	}

	@Test
	public void customerIsFoundByUrlTail() throws Exception {
		long id = Dao.nextID();
		Connection conn = DBUtils.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO customer_t (CUSTOMER_ID_C, CUSTOMER_NAME_C, URL_TAIL_C, edition_c) VALUES (?,?,?,?)");
			ps.setLong(1, id);
			ps.setString(2, "Tail Co " + id);
			ps.setString(3, "t" + id);
			ps.setShort(4, (short) 3);
			ps.executeUpdate();
			ps.close();
			Customer customer = CustomerDao.getInstance().getCustomerByUrlTail("t" + id, conn);
			assertEquals(id, customer.getId());
			assertEquals("Tail Co " + id, customer.getName());
			assertEquals(3, customer.getEdition());
			assertNull(CustomerDao.getInstance().getCustomerByUrlTail("t" + id + "x", conn));
		} finally {
			conn.close();
		}
	}
}
