package com.common.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import com.fentenia.data.Customer;

/** The customer rows that the shared code needs: their default categories, last login and URL tails. */
public class CustomerDao extends Dao {
	static Log _logger = LogFactory.getLog(CustomerDao.class);

	/** The ticket categories a new customer starts with. */
	private static final String[] DEFAULT_CATEGORIES = {"General", "Hardware", "Software", "Network"};

	private static final CustomerDao instance = new CustomerDao();

	public static CustomerDao getInstance() {
		return instance;
	}

	/** Gives a customer that has no ticket category yet the default categories (fm_category). */
	public void initCategories(Connection conn, long customerID) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement("SELECT COUNT(*) FROM fm_category WHERE CUSTOMER_ID_C=?");
			pstmt.setLong(1, customerID);
			if (getRecordCount(pstmt) > 0)
				return;
			pstmt.close();
			pstmt = conn.prepareStatement("INSERT INTO fm_category (id_c, CUSTOMER_ID_C, CATEGORY_C) VALUES (?,?,?)");
			for (String category : DEFAULT_CATEGORIES) {
				pstmt.setLong(1, nextID());
				pstmt.setLong(2, customerID);
				pstmt.setString(3, category);
				pstmt.executeUpdate();
			}
		} finally {
			DBUtils.close(null, pstmt, null);
		}
	}

	/** Records now as the customer's last login (customer_login_t). */
	public void updateLastLogin(long customerID) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DBUtils.getConnection();
			pstmt = conn.prepareStatement("INSERT INTO customer_login_t (customer_id_c, last_login_c) VALUES (?, NOW()) "
					+ "ON DUPLICATE KEY UPDATE last_login_c=VALUES(last_login_c)");
			pstmt.setLong(1, customerID);
			pstmt.executeUpdate();
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, pstmt, null);
		}
	}

	/** The customer whose URL tail (?c=...) is tail, null when there is none. */
	public Customer getCustomerByUrlTail(String tail, Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT CUSTOMER_ID_C, CUSTOMER_NAME_C, DATASOURCE_C, URL_TAIL_C, edition_c FROM customer_t WHERE URL_TAIL_C=?");
			pstmt.setString(1, tail);
			rs = pstmt.executeQuery();
			if (!rs.next())
				return null;
			Customer customer = new Customer();
			customer.setId(rs.getLong("CUSTOMER_ID_C"));
			customer.setName(rs.getString("CUSTOMER_NAME_C"));
			customer.setDataSource(rs.getString("DATASOURCE_C"));
			customer.setUrlTail(rs.getString("URL_TAIL_C"));
			customer.setEdition(rs.getShort("edition_c"));
			return customer;
		} finally {
			DBUtils.close(null, pstmt, rs);
		}
	}
}
