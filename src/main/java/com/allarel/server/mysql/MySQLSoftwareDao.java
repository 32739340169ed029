/*
 * Runs the customer-scoped SQL queries for software, licenses, patches and installations,
 * returning either plain counts or one page of rows wrapped for a paging grid. Every query binds
 * getCustomerID() from the superclass to each customer placeholder. A paging method builds its
 * SQL, optionally appends an ORDER BY chosen from a fixed set of sort-field names, and passes the
 * text to SQL.getInstance().getPagingSQL with the config's offset and limit. It then maps each row
 * into Software or Patch objects wrapped in CustomerSoftwareInfo or CustomerPatchInfo. A separate
 * count query supplies the result's total. The scalar count methods return 0 when the query yields
 * no row.
 */
package com.allarel.server.mysql;

import com.common.server.DBUtils;
import com.common.server.SQL;
import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.allarel.inventory.Patch;
import com.allarel.inventory.Software;
import com.allarel.server.SoftwareDao;
import com.extjs.gxt.ui.client.Style.SortDir;
import com.extjs.gxt.ui.client.data.BasePagingLoadResult;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

public class MySQLSoftwareDao extends SoftwareDao {

	public MySQLSoftwareDao(long customerID) {
		super(customerID);
	}

	@Override
	public PagingLoadResult<CustomerSoftwareInfo> getSoftwares(
			PagingLoadConfig config) throws NamingException, SQLException {
		// The total comes from installation rows alone and counts each software id once, no matter
		// how many devices have it.
		String countSQL = "SELECT count(DISTINCT a.software_id_c)  FROM "
				+ "installed_software_t a where a.customer_id_c=?";
		Connection conn = getConnection();
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = conn.prepareStatement(countSQL);
			statement.setLong(1, getCustomerID());
			int count = getRecordCount(statement);
			// The helper reuses this connection and closes only its own statement and result set,
			// so the finally block below closes the connection once.
			List<CustomerSoftwareInfo> list = getSoftwares(config, conn);
			return new BasePagingLoadResult<CustomerSoftwareInfo>(list,
					config.getOffset(), count);
		} finally {
			DBUtils.close(conn, statement, resultSet);
		}
	}
	
	/**
	 * Each row is one software joined to this customer's license row and to r.deviceCount, the
	 * number of installation rows for that software. Columns are read by position 1 to 9, so the
	 * select list and the getters must stay in the same order.
	 */
	protected List<CustomerSoftwareInfo> getSoftwares(PagingLoadConfig config,
			Connection conn) throws SQLException {
		List<CustomerSoftwareInfo> list = new ArrayList<CustomerSoftwareInfo>();
		String sql = "SELECT DISTINCT p.SOFTWARE_ID_C, p.NAME_C, p.VERSION_C, p.PUBLISHER_C, "
				+ "q.type_c, q.license_count_c, q.purchased_date_c, "
				+ "q.expiry_date_c, r.deviceCount FROM "
				+ "software_t p INNER JOIN software_license_t q ON p.software_id_c=q.software_id_c AND q.customer_id_c=? INNER JOIN "
				+ "(SELECT DISTINCT a.SOFTWARE_ID_C, count(a.device_id_c) as deviceCount  FROM "
				+ "installed_software_t a  WHERE a.customer_id_c=? GROUP BY a.SOFTWARE_ID_C) r "
				+ "ON p.software_id_c=r.software_id_c";
		// With a null config the query has no ORDER BY and no paging, so every matching row is
		// returned.
		if(config != null) {
			// Only these four sort-field names map to columns; any other name adds no ORDER BY,
			// but the rows are still paged. Only SortDir.DESC appends desc; any other direction
			// leaves the database's default ascending order.
			if("name".equals(config.getSortField())) {
				sql += " order by p.name_c "
						+ (config.getSortDir() == SortDir.DESC ? " desc " : "");
			} else if("licenseCount".equals(config.getSortField())) {
				sql += " order by q.license_count_c "
						+ (config.getSortDir() == SortDir.DESC ? " desc " : "");
			} else if("count".equals(config.getSortField())) {
				sql += " order by r.deviceCount "
					+ (config.getSortDir() == SortDir.DESC ? " desc " : "");
			} else if ("manufacturer".equals(config.getSortField())) {
				sql += " order by p.PUBLISHER_C "
					+ (config.getSortDir() == SortDir.DESC ? " desc " : "");
			}
			// Paging is applied after the ORDER BY is appended, so the page is cut from the sorted
			// rows.
			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(),
					config.getLimit());
		}
		
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = conn.prepareStatement(sql);

			// Both placeholders are the customer id: of the license join and inside the grouped subquery.
			st.setLong(1, getCustomerID());
			st.setLong(2, getCustomerID());
			rs = st.executeQuery();
			while (rs.next()) {
				Software s = new Software();
				s.setId(rs.getLong(1));
				s.setName(rs.getString(2));
				s.setVersion(rs.getString(3));
				s.setManufacturer(rs.getString(4));
				CustomerSoftwareInfo csInfo = new CustomerSoftwareInfo();
				csInfo.setType(rs.getInt(5));
				csInfo.setLicenseCount(rs.getLong(6));
				csInfo.setPurchaseDate(rs.getDate(7));
				csInfo.setExpiryDate(rs.getDate(8));
				csInfo.setCount(rs.getLong(9));
				csInfo.setSoftware(s);
				list.add(csInfo);
			}
		} finally {
			// Null is passed for the connection because the caller opened it and closes it.
			DBUtils.close(null, st, rs);
		}
		return list;
	}
	
	@Override
	public PagingLoadResult<CustomerPatchInfo> getPatches(
			PagingLoadConfig config) throws NamingException, SQLException {
		// Counts distinct patches installed for the customer, which is the total reported next to
		// the page of rows.
		String countSQL = "SELECT count(distinct a.patch_ID_C)  FROM "
				+ "installed_patch_t a  WHERE a.customer_id_c=? ";

		Connection conn = getConnection();
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = conn.prepareStatement(countSQL);
			statement.setLong(1, getCustomerID());
			int count = getRecordCount(statement);

			List<CustomerPatchInfo> list = getPatches(config, conn);
			return new BasePagingLoadResult<CustomerPatchInfo>(list,
					config.getOffset(), count);
		} finally {
			DBUtils.close(conn, statement, resultSet);
		}
	}
	
	protected List<CustomerPatchInfo> getPatches(PagingLoadConfig config,
			Connection conn) throws SQLException {
		List<CustomerPatchInfo> list = new ArrayList<CustomerPatchInfo>();
		// q.n is the number of installation rows per patch for this customer; the inner query
		// holds the only placeholder.
		String sql = "SELECT p.patch_ID_C, p.hotfix_id_c, p.description_c, p.details_c, "
				+ "p.service_pack_c, q.n FROM patch_t p INNER JOIN (SELECT DISTINCT b.patch_ID_C, count(b.device_id_c) as n  FROM "
				+ "installed_patch_t b  WHERE b.customer_id_c=?  "
				+ "GROUP BY b.patch_ID_C) q ON p.patch_id_c=q.patch_id_c";
		
		if(config != null) {
			// Three sort fields are recognised here, following the same rules as the software
			// list.
			if ("hotfixID".equals(config.getSortField())) {
				sql += " order by p.hotfix_id_c "
						+ (config.getSortDir() == SortDir.DESC ? " desc " : "");
			} else if ("servicePack".equals(config.getSortField())) {
				sql += " order by p.service_pack_c "
						+ (config.getSortDir() == SortDir.DESC ? " desc " : "");
			} else if ("count".equals(config.getSortField())) {
				sql += " order by q.n "
				+ (config.getSortDir() == SortDir.DESC ? " desc " : "");
			}
			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(),
					config.getLimit());
		}
		
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = conn.prepareStatement(sql);
			st.setLong(1, getCustomerID());
			rs = st.executeQuery();
			while (rs.next()) {
				Patch p = new Patch();
				// Values are read by column label, so reordering the select list does not affect
				// this mapping.
				p.setId(rs.getLong("patch_id_c"));
				p.setHotfixID(rs.getString("hotfix_id_c"));
				p.setDescription(rs.getString("description_c"));
				p.setDetails(rs.getString("details_c"));
				p.setServicePack(rs.getString("service_pack_c"));
				CustomerPatchInfo cpi = new CustomerPatchInfo();
				cpi.setPatch(p);
				cpi.setCount(rs.getLong("n"));
				list.add(cpi);
			}
		} finally {
			DBUtils.close(null, st, rs);
		}
		return list;
	}
	
	@Override
	public long getSoftwaresCount() throws SQLException, NamingException {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			StringBuilder sb = new StringBuilder();
			// Scopes through device ownership instead: a software is counted if any of its
			// installation rows points at a device whose device_t row has this customer id. Three
			// devices all running one title give 1.
			sb.append("select count(distinct(a.software_id_c)) as cnt ")
			  .append("from software_t a ")
			  .append(" where a.software_id_c in (")
			  .append("select b.software_id_c ")
			  .append("from installed_software_t b ")
			  .append(" where b.device_id_c in (")
			  .append("select c.device_id_c ")
			  .append("from device_t c where c.customer_id_c=?) ")
			  .append(")");
			st = conn.prepareStatement(sb.toString());
			
			st.setLong(1, getCustomerID());
			rs = st.executeQuery();
			// With no row the method falls through to the final return of 0.
			if (rs.next()) {
				return rs.getLong(1);
			}
		} finally {
			DBUtils.close(conn, st, rs);
		}

		return 0;
	}

	@Override
	public long getSoftwareCountByLicenseCountType(int type)
			throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			String sql = null;
			// An unsupported type returns 0 before any connection is opened.
			if((sql = buildLicenseCountSql(type)) == null) {
				return 0;
			}
			conn = getConnection();
			st = conn.prepareStatement(sql);
			st.setLong(1, getCustomerID());
			rs = st.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} finally {
			DBUtils.close(conn, st, rs);
		}

		return 0;
	}

	@Override
	public long getExpireLicensedSoftwareCount() throws NamingException,
			SQLException {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			StringBuilder sb = new StringBuilder();
			// A license counts as expired only if it has an expiry date strictly earlier than the
			// date bound below; a null expiry never counts. Matching b.customer_id_c to
			// c.customer_id_c keeps installations and licenses on the same customer.
			sb.append("SELECT count(DISTINCT b.software_id_c) ")
				.append("from installed_software_t b ")
				.append(" INNER JOIN software_license_t c ON b.software_id_c=c.software_id_c ")
				.append(" WHERE c.customer_id_c=? AND b.customer_id_c=c.customer_id_c ")
				.append(" and c.expiry_date_c is not null and c.expiry_date_c<? ");
			
			conn = getConnection();
			st = conn.prepareStatement(sb.toString());
			st.setLong(1, getCustomerID());
			// The current time becomes a java.sql.Date that is bound as the cutoff for the expiry
			// comparison.
			Date date = new Date(System.currentTimeMillis());
			st.setDate(2, date);
			rs = st.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} finally {
			DBUtils.close(conn, st, rs);
		}
		return 0;
	}

	/**
	 * Builds a scalar count of this customer's licensed software whose license count stands in a
	 * given relation to the number of installation rows for that software and customer. Rows whose
	 * license count is -1 are left out of the comparison. Returns null for an unsupported type.
	 */
	private String buildLicenseCountSql(int type) {
		StringBuilder sb = new StringBuilder();
		sb.append("select count(DISTINCT b.SOFTWARE_ID_C) as myCount from software_license_t b")
		  .append(" where b.customer_id_c = ?")
		  .append(" AND b.license_count_c <> -1")
		  .append(" and b.license_count_c ");
		
		// Type 1 matches license counts below the installation count, 2 above it and 3 equal to
		// it. For example, a license count of 5 with 8 installations gives 5 < 8, so that software
		// is counted only for type 1.
		switch(type) {
			case 1:
				sb.append(" < ");
				break;
			case 2:
				sb.append(" > ");
				break;
			case 3:
				sb.append(" = ");
				break;
			default:
				return null;
		}
		sb.append(" (select count(c2.device_id_c) from installed_software_t c2")
		  .append(" where b.software_id_c=c2.SOFTWARE_ID_C and c2.customer_id_c=b.customer_id_c)");
		return sb.toString();
	}
	
	/**
	 * The list version of the same comparison. It yields one row per software id with deviceCount,
	 * counting only installations on devices that device_t assigns to the license's customer. It
	 * has one placeholder, uses the same type mapping and -1 exclusion, and returns null for any
	 * other type.
	 */
	private static String buildSoftwaresByLicenseCountTypeSql(int type) {
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT a.software_id_c, count(a.device_id_c) as deviceCount from ")
		  .append("installed_software_t a ")
		  .append(" INNER JOIN software_license_t b ON a.software_id_c=b.software_id_c")
		  .append(" WHERE b.customer_id_c=? AND a.device_id_c IN ")
		  .append("(SELECT c.device_id_c from device_t c WHERE c.customer_id_c=b.customer_id_c)")
		  .append(" AND b.license_count_c<>-1")
		  .append(" AND b.license_count_c ");

		switch(type) {
			case 1:
				sb.append(" < ");
				break;
			case 2:
				sb.append(" > ");
				break;
			case 3:
				sb.append(" = ");
				break;
			default:
				return null;
		}
		sb.append(" (select count(c2.device_id_c) from installed_software_t c2")
		  .append(" where b.software_id_c=c2.SOFTWARE_ID_C and c2.customer_id_c=b.customer_id_c)")
		  .append(" GROUP BY a.software_id_c ");
		return sb.toString();
	}
	
	@Override
	public PagingLoadResult<CustomerSoftwareInfo> getSoftwaresByLicenseCountType(final PagingLoadConfig config, int type) throws SQLException {
		List<CustomerSoftwareInfo> list = new ArrayList<CustomerSoftwareInfo>();
		String innerSQL = buildSoftwaresByLicenseCountTypeSql(type);
		StringBuilder sb = new StringBuilder();
		// The grouped inner query is joined back to software_t and to the customer's license rows.
		// Because p.*, q.* and r.* all carry software_id_c, reading that label returns the first
		// matching column under JDBC, which is p's.
		sb.append("SELECT p.*, q.*, r.* FROM software_t p ")
				.append("INNER JOIN (").append(innerSQL).append(") ")
				.append("q ON p.software_id_c=q.software_id_c ")
				.append(" INNER JOIN software_license_t r ON p.software_id_c=r.software_id_c AND r.customer_id_c=?");
		String sql = sb.toString();
		
		if(config != null) {
			if("name".equals(config.getSortField())) {
				sql += " order by p.name_c "
						+ (config.getSortDir() == SortDir.DESC ? " desc " : "");
			} else if("licenseCount".equals(config.getSortField())) {
				sql += " order by r.license_count_c "
						+ (config.getSortDir() == SortDir.DESC ? " desc " : "");
			} else if("count".equals(config.getSortField())) {
				sql += " order by q.deviceCount "
					+ (config.getSortDir() == SortDir.DESC ? " desc " : "");
			}
			sql = SQL.getInstance().getPagingSQL(sql, config.getOffset(),
					config.getLimit());
		}
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			st = conn.prepareStatement(sql);

			// Placeholder 1 belongs to the inner query and placeholder 2 to the license join, in
			// the order they appear in the text.
			st.setLong(1, getCustomerID());
			st.setLong(2, getCustomerID());
			rs = st.executeQuery();
			while (rs.next()) {
				Software s = new Software();
				s.setId(rs.getLong("software_id_c"));
				s.setName(rs.getString("name_c"));
				s.setVersion(rs.getString("version_c"));
				s.setManufacturer(rs.getString("publisher_c"));
				CustomerSoftwareInfo csInfo = new CustomerSoftwareInfo();
				csInfo.setType(rs.getInt("type_c"));
				csInfo.setLicenseCount(rs.getLong("license_count_c"));
				csInfo.setPurchaseDate(rs.getDate("purchased_date_c"));
				csInfo.setExpiryDate(rs.getDate("expiry_date_c"));
				csInfo.setCount(rs.getLong("deviceCount"));
				csInfo.setSoftware(s);
				list.add(csInfo);
			}
			// The list statement is closed before the variable is reused, since the finally block
			// closes only the statement it holds at the end.
			st.close();
			// The inner SQL has one placeholder, the customer id, so the count binds only that one;
			// the list query binds it again for the license join.
			st = conn.prepareStatement("select count(*) from ( " + innerSQL + " ) t");
			st.setLong(1, getCustomerID());
			// The total counts the inner query's grouped rows without the ORDER BY or paging, so
			// it covers every matching software and not just this page.
			int total = getRecordCount(st);
			return new BasePagingLoadResult<CustomerSoftwareInfo>(list,
					config == null ? 0 : config.getOffset(), total);
		} finally {
			DBUtils.close(conn, st, rs);
		}
	}

	@Override
	public PagingLoadResult<CustomerSoftwareInfo> getExpireLicensedSoftwares(
			PagingLoadConfig config) throws NamingException, SQLException {
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		List<CustomerSoftwareInfo> list = new ArrayList<CustomerSoftwareInfo>();
		try {
			StringBuilder sb = new StringBuilder();
			// Selects, per software, the installation count for licenses of this customer that
			// carry an expiry date before the bound cutoff. It has two placeholders: the customer
			// id, then the date.
			sb.append(" SELECT a.software_id_c, count(a.device_id_c) as deviceCount from ")
			  .append("installed_software_t a ")
			  .append(" INNER JOIN software_license_t b ON a.software_id_c=b.software_id_c")
			  .append(" WHERE b.customer_id_c=? AND a.device_id_c IN ")
			  .append("(SELECT c.device_id_c FROM device_t c WHERE c.customer_id_c=b.customer_id_c)")
			  .append(" AND b.expiry_date_c is NOT NULL AND b.expiry_date_c<?");

			sb.append(" GROUP BY a.SOFTWARE_ID_C ");
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT p.*, q.*, r.* FROM software_t p ")
				.append(" INNER JOIN (").append(sb).append(") ")
				.append("q ON p.software_id_c=q.software_id_c ")
				.append(" INNER JOIN software_license_t r ON p.software_id_c=r.software_id_c AND r.customer_id_c=? ");
			
			// listSQL starts as the unsorted, unpaged text for the null-config case. sb stays
			// untouched so that the count query at the end can reuse the inner query alone.
			String listSQL = sql.toString();
			if(config != null) {
				// Sorting follows the same three field names as getSoftwaresByLicenseCountType,
				// appended to the outer query only.
				if("name".equals(config.getSortField())) {
					sql.append(" order by p.name_c ")
							.append(config.getSortDir() == SortDir.DESC ? " desc " : "");
				} else if("licenseCount".equals(config.getSortField())) {
					sql.append(" order by r.license_count_c ")
							.append(config.getSortDir() == SortDir.DESC ? " desc " : "");
				} else if("count".equals(config.getSortField())) {
					sql.append(" order by q.deviceCount ")
						.append(config.getSortDir() == SortDir.DESC ? " desc " : "");
				}
				listSQL = SQL.getInstance().getPagingSQL(sql.toString(), config.getOffset(),
						config.getLimit());
			}
			
			conn = getConnection();
			st = conn.prepareStatement(listSQL);

			// Parameter 1 is the customer id and parameter 2 the cutoff date, in that order in the
			// inner SQL; parameter 3 is the customer id of the license join.
			st.setLong(1, getCustomerID());
			// This one Date object is bound here and again in the count query, so the page and the
			// total use the same cutoff.
			java.sql.Date current = new java.sql.Date(System.currentTimeMillis());
			st.setDate(2, current);
			st.setLong(3, getCustomerID());
			rs = st.executeQuery();
			while (rs.next()) {
				Software s = new Software();
				s.setId(rs.getLong("software_id_c"));
				s.setName(rs.getString("name_c"));
				s.setVersion(rs.getString("version_c"));
				s.setManufacturer(rs.getString("publisher_c"));
				CustomerSoftwareInfo csInfo = new CustomerSoftwareInfo();
				csInfo.setType(rs.getInt("type_c"));
				csInfo.setLicenseCount(rs.getLong("license_count_c"));
				csInfo.setPurchaseDate(rs.getDate("purchased_date_c"));
				csInfo.setExpiryDate(rs.getDate("expiry_date_c"));
				csInfo.setCount(rs.getLong("deviceCount"));
				csInfo.setSoftware(s);
				list.add(csInfo);
			}
			st.close();
			// Counts the grouped expired-license rows from the inner query only, so the total is
			// unaffected by sorting or the page limit.
			st = conn.prepareStatement("select count(*) from ( " + sb + " ) t");
			st.setLong(1, getCustomerID());
			st.setDate(2, current);
			int total = getRecordCount(st);
			return new BasePagingLoadResult<CustomerSoftwareInfo>(list,
					config == null ? 0 : config.getOffset(), total);
		} finally {
			DBUtils.close(conn, st, rs);
		}
	}
}
