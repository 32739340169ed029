/*
 * Reads one customer's ticket categories and their sub categories from fm_category and
 * fm_sub_category. Each query is bound to the customer id kept by the Dao4Customer base class and
 * sorted by category name. Each row is mapped to a bean. On an SQLException the error is logged
 * and the rows read so far are returned, so callers get a list that may be partial or empty but is
 * never null.
 */
package com.fentenia.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;
import com.fentenia.data.TicketCategory;
import com.fentenia.data.TicketSubCategory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Ticket categories (fm_category) and their sub categories (fm_sub_category) of one customer.
 */
public class CategoryDao extends Dao4Customer {
	static Log _logger = LogFactory.getLog(CategoryDao.class);

	/**
	 * The customer id passed here is what getCustomerID supplies to every query below, so one
	 * instance only ever sees that customer's rows.
	 */
	public CategoryDao(long customerID) {
		super(customerID);
	}

	public List<TicketCategory> getCategories() {
		List<TicketCategory> categories = new ArrayList<TicketCategory>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			ps = conn.prepareStatement("SELECT id_c, CATEGORY_C, DESCRIPTION_C FROM fm_category WHERE CUSTOMER_ID_C=? ORDER BY CATEGORY_C");
			ps.setLong(1, getCustomerID());
			rs = ps.executeQuery();
			while (rs.next()) {
				TicketCategory category = new TicketCategory();
				category.setID(rs.getLong("id_c"));
				category.setCategory(rs.getString("CATEGORY_C"));
				category.setDescription(rs.getString("DESCRIPTION_C"));
				categories.add(category);
			}
		} catch (SQLException e) {
			// Logged only; the caller cannot tell a failed read from a customer with no
			// categories, since both yield an empty list.
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return categories;
	}

	public List<TicketSubCategory> getSubCategories(long categoryID) {
		List<TicketSubCategory> categories = new ArrayList<TicketSubCategory>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			// Both filters are needed: the category id alone would also match sub categories
			// stored under another customer's category of the same id.
			ps = conn.prepareStatement("SELECT id_c, CATEGORY_C, DESCRIPTION_C FROM fm_sub_category WHERE CUSTOMER_ID_C=? AND CATEGORY_ID_C=? ORDER BY CATEGORY_C");
			ps.setLong(1, getCustomerID());
			ps.setLong(2, categoryID);
			rs = ps.executeQuery();
			while (rs.next()) {
				TicketSubCategory category = new TicketSubCategory();
				category.setID(rs.getLong("id_c"));
				category.setCategory(rs.getString("CATEGORY_C"));
				category.setDescription(rs.getString("DESCRIPTION_C"));
				categories.add(category);
			}
		} catch (SQLException e) {
			_logger.error("", e);
		} finally {
			DBUtils.close(conn, ps, rs);
		}
		return categories;
	}
}
