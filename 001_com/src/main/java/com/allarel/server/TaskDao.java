package com.allarel.server;

import com.allarel.task.Deployment;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The customer's deployments (deployment_t).
 */
public class TaskDao extends Dao4Customer {

	public TaskDao(long customerID) {
		super(customerID);
	}

	/**
	 * Deployments whose type is one of deployTypes and none of excludeTypes; a null list leaves
	 * that side open.
	 */
	public List<Deployment> getDeployments(List<Short> deployTypes, HashSet<Short> excludeTypes) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT STATUS_C FROM deployment_t WHERE CUSTOMER_ID_C=?");
		appendIn(sql, " AND TYPE_C IN (", deployTypes == null ? 0 : deployTypes.size());
		appendIn(sql, " AND TYPE_C NOT IN (", excludeTypes == null ? 0 : excludeTypes.size());
		List<Deployment> list = new ArrayList<Deployment>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			st = conn.prepareStatement(sql.toString());
			int i = 1;
			st.setLong(i++, getCustomerID());
			if (deployTypes != null) {
				for (Short type : deployTypes) {
					st.setShort(i++, type.shortValue());
				}
			}
			if (excludeTypes != null) {
				for (Short type : excludeTypes) {
					st.setShort(i++, type.shortValue());
				}
			}
			rs = st.executeQuery();
			while (rs.next()) {
				Deployment deployment = new Deployment();
				deployment.setStatus(rs.getInt(1));
				list.add(deployment);
			}
		} finally {
			DBUtils.close(conn, st, rs);
		}
		return list;
	}

	private static void appendIn(StringBuilder sql, String head, int count) {
		if (count == 0) {
			return;
		}
		sql.append(head);
		for (int i = 0; i < count; i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(")");
	}
}
