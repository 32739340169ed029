package com.allarel.server;

import com.common.server.DBUtils;
import com.common.server.Dao4Customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The agents (programs on the customer's computers) as they report into agent_t.
 */
public class AgentDao extends Dao4Customer {

	public AgentDao(long customerID) {
		super(customerID);
	}

	/**
	 * Number of the customer's agents per status code (0 offline, 1 online without UI, 10 online).
	 */
	public Map<Integer, Integer> getAgentStatus() throws SQLException {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			st = conn.prepareStatement("SELECT STATUS_C, count(*) FROM agent_t WHERE CUSTOMER_ID_C=? GROUP BY STATUS_C");
			st.setLong(1, getCustomerID());
			rs = st.executeQuery();
			while (rs.next()) {
				map.put(Integer.valueOf(rs.getInt(1)), Integer.valueOf(rs.getInt(2)));
			}
		} finally {
			DBUtils.close(conn, st, rs);
		}
		return map;
	}
}
