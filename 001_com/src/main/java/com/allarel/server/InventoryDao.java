package com.allarel.server;

import com.allarel.inventory.DeviceType;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The customer's devices (device_t) and the device types (device_type_t).
 */
public class InventoryDao extends Dao4Customer {

	public InventoryDao(long customerID) {
		super(customerID);
	}

	public List<DeviceType> getDeviceTypes() throws SQLException {
		List<DeviceType> list = new ArrayList<DeviceType>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			st = conn.prepareStatement("SELECT CODE_C, TYPE_C FROM device_type_t ORDER BY CODE_C");
			rs = st.executeQuery();
			while (rs.next()) {
				DeviceType type = new DeviceType();
				type.setCode(rs.getInt(1));
				type.setType(rs.getString(2));
				list.add(type);
			}
		} finally {
			DBUtils.close(conn, st, rs);
		}
		return list;
	}

	public int getDeviceCountByType(DeviceType type) throws SQLException {
		Connection conn = null;
		PreparedStatement st = null;
		try {
			conn = getConnection();
			st = conn.prepareStatement("SELECT count(*) FROM device_t WHERE CUSTOMER_ID_C=? AND TYPE_C=?");
			st.setLong(1, getCustomerID());
			st.setInt(2, type.getCode());
			return getRecordCount(st);
		} finally {
			DBUtils.close(conn, st, null);
		}
	}
}
