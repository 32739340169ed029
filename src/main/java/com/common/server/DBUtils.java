package com.common.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import com.common.client.data.Customer;

/**
 * Connections: the local database is the container's data source jdbc/ds; a customer may keep its data in
 * another container data source, named by customer_t.DATASOURCE_C (jdbc/&lt;name&gt;).
 */
public class DBUtils {
	static Log _logger = LogFactory.getLog(DBUtils.class);

	/** Name of the local data source. */
	public static final String LOCAL_DATA_SOURCE = "ds";

	public static Connection getConnection() throws NamingException, SQLException {
		return getDataSource(LOCAL_DATA_SOURCE).getConnection();
	}

	public static DataSource getDataSource(String name) throws NamingException {
		InitialContext ctx = new InitialContext();
		try {
			return (DataSource) ctx.lookup("java:comp/env/jdbc/" + name);
		} finally {
			ctx.close();
		}
	}

	/** Whether a customer's data source is the local database (no name, or the local one: "ds" or "jdbc/ds"). */
	public static boolean isInLocalDB(String dataSourceName) {
		return dataSourceName == null || dataSourceName.trim().length() == 0
				|| LOCAL_DATA_SOURCE.equals(dataSourceName.trim()) || ("jdbc/" + LOCAL_DATA_SOURCE).equals(dataSourceName.trim());
	}

	/** The customer (id, url tail) with the given id, null when there is none or the database fails. */
	public static Customer getCustomer(long customerID) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			pstmt = conn.prepareStatement("SELECT CUSTOMER_ID_C, URL_TAIL_C FROM customer_t WHERE CUSTOMER_ID_C=?");
			pstmt.setLong(1, customerID);
			rs = pstmt.executeQuery();
			if (!rs.next())
				return null;
			Customer customer = new Customer();
			customer.setId(rs.getLong(1));
			customer.setUrlTail(rs.getString(2));
			return customer;
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			close(conn, pstmt, rs);
		}
		return null;
	}

	/** Closes what is given (any may be null); errors are logged. */
	public static void close(Connection conn, Statement stmt, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			_logger.warn("", e);
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			_logger.warn("", e);
		}
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			_logger.warn("", e);
		}
	}
}
