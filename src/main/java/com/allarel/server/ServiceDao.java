/*
 * Stores service records in service_t and reads them back a page at a time. updateServices inserts
 * each named service whose name is not yet stored and leaves existing rows unchanged. getServices
 * builds an optional display-name filter, pages it through the SQL helper and counts all matches
 * with a second query over the unpaged SQL. Naming and SQL errors are logged rather than thrown.
 */
package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao;
import com.common.server.SQL;
import com.allarel.web.client.PagingList;
import com.allarel.web.common.Service;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ServiceDao extends Dao{
	static Log _logger = LogFactory.getLog(ServiceDao.class);

	/**
	 * Synchronized on this instance so two concurrent calls cannot both find a name absent and
	 * insert it twice.
	 */
	public synchronized void updateServices(List<Service> list) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		if (list == null || list.size() ==0)
			return;
		try {
			conn = DBUtils.getConnection();
			
			for (Service service : list) {
				if (service.getName() == null || service.getName().trim().length() == 0)
					continue;
				// Closes the statement left by the previous pass: the insert if one ran, otherwise
				// the lookup.
				DBUtils.close(null, pstmt, null);
				pstmt = conn.prepareStatement("SELECT SERVICE_NAME_C FROM service_t WHERE SERVICE_NAME_C=?");
				pstmt.setString(1, service.getName());
				if (!pstmt.executeQuery().next()){
					pstmt.close();
					pstmt = conn.prepareStatement("INSERT INTO service_t (SERVICE_NAME_C, DISPLAY_NAME_C, DESCRIPTION_C)" +
							" VALUES(?,?,?)");
					pstmt.setString(1, service.getName());
					pstmt.setString(2, service.getDisplayName());
					pstmt.setString(3, service.getDescription());
					pstmt.executeUpdate();
				}
			}
		} catch (NamingException e) {
			_logger.error("naming error", e);
		} catch (SQLException e) {
			_logger.error("sql error", e);
		} finally {
			DBUtils.close(conn, pstmt, null);
		}
	}
	
	private String convertUnicodeToUTF8(String unicodeStr) {
		return unicodeStr;

	}
	
	@SuppressWarnings("static-access")
	public PagingList<Service> getServices(String serviceName , PagingLoadConfig config) throws NamingException, SQLException {
		PagingList<Service> result = new PagingList<Service>();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Service ser = null;
		try {
			conn = DBUtils.getConnection();
			String sql = "select * from service_t";     
			boolean filtered = false;
			if ( serviceName != null && serviceName.trim().length() > 0){
				sql = "select * from service_t where upper(display_name_c) like UPPER(?) " ;
				filtered = true;
			}
			String tempSQL = sql;
			// With no config the whole matching set is returned in one page.
			if (config != null){
				tempSQL = SQL.getInstance().getPagingSQL(sql, config.getOffset(), config.getLimit());
			}
			pstmt = conn.prepareStatement(tempSQL);
			if (filtered) {
				// Both sides are upper-cased, so "sql" becomes "%sql%" and matches a display name
				// such as "MySQL Server".
				pstmt.setString(1, "%" + serviceName + "%");
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				try {
					ser = new Service();
					// Columns are read by position, so service_t's first three columns must be
					// name, display name and description, in that order.
					ser.setName(rs.getString(1));
					ser.setDisplayName(rs.getString(2));
					ser.setDescription(convertUnicodeToUTF8(rs.getString(3)));
					result.getData().add(ser);
				} catch (Exception e) {
					_logger.error("getservices error", e);
				}
			}
			pstmt.close();
			// Counting over the unpaged SQL gives the total of all matches, e.g. 45 when the page
			// limit is 20, so the client can page; the filter is bound again because this is a new
			// statement.
			pstmt = conn.prepareStatement( "select count(*) from ( "+sql+" ) t");
			if (filtered) {
				pstmt.setString(1, "%" + serviceName + "%");
			}
			int count = getRecordCount(pstmt);
			result.setRecordTotal(count);
		} catch (Exception e) {
			_logger.error("error", e);
		} finally {
			DBUtils.close(conn, pstmt, rs);
		}
		// After an exception the result holds the rows read so far, and its total is not set if
		// the count never ran.
		return result;
	}
}
