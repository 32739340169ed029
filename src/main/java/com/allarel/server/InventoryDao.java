package com.allarel.server;

import com.allarel.inventory.BIOS;
import com.allarel.inventory.CDRom;
import com.allarel.inventory.Computer;
import com.allarel.inventory.DeviceType;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.InventoryObject;
import com.allarel.inventory.Keyboard;
import com.allarel.inventory.Monitor;
import com.allarel.inventory.Motherboard;
import com.allarel.inventory.NetworkAdapter;
import com.allarel.inventory.PointingDevice;
import com.allarel.inventory.Processor;
import com.allarel.inventory.SerialPort;
import com.allarel.inventory.Sound;
import com.allarel.inventory.USBController;
import com.allarel.inventory.USBHub;
import com.allarel.inventory.Video;
import com.allarel.server.sql.SearchSQLMaker;
import com.common.server.DBUtils;
import com.common.server.Dao4Customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The customer's devices (device_t), the device types (device_type_t) and the inventory search.
 */
public class InventoryDao extends Dao4Customer {

	/** The inventory object of each searchable table alias (DBConstruction's keys). */
	private static final HashMap<String, Class<? extends InventoryObject>> TYPES = new HashMap<String, Class<? extends InventoryObject>>();
	static {
		Class<?>[] types = {Computer.class, Motherboard.class, Processor.class, BIOS.class, Monitor.class, HardDisk.class,
				CDRom.class, PointingDevice.class, Sound.class, USBController.class, NetworkAdapter.class, Video.class,
				Keyboard.class, USBHub.class, SerialPort.class};
		String[] aliases = {"computer", "MOTHERBOARD", "PROCESSORS", "BIOS", "MONITOR", "HARDDISK", "CD_ROM",
				"POINTING_DEVICE", "SOUND", "USB_CONTROLLERS", "NETWORK_ADAPTER", "VIDEO", "KEYBOARD", "USB_HUBS", "SERIAL_PORT"};
		for (int i = 0; i < types.length; i++) {
			TYPES.put(aliases[i], types[i].asSubclass(InventoryObject.class));
		}
	}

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

	/**
	 * Runs a search and makes an inventory object of the table's kind of each row, its columns as
	 * properties by the names of the result grids: a column's sign, the computer's display name as
	 * computerName, the group count as count and the device type's name as type. A computer also
	 * gets the columns of its computer_t row. The computer searches return every device: only those of the type
	 * Computer are kept.
	 */
	public ArrayList<InventoryObject> search(SearchSQLMaker maker, String table) throws SQLException {
		ArrayList<InventoryObject> list = new ArrayList<InventoryObject>();
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = getConnection();
			st = maker.getQueryStatement(conn);
			rs = st.executeQuery();
			while (rs.next()) {
				InventoryObject o = TYPES.get(table).newInstance();
				readRow(rs, o);
				if (!(o instanceof Computer) || "Computer".equals(o.getProperties().get("type"))) {
					list.add(o);
				}
			}
			rs.close();
			st.close();
			if (TYPES.get(table) == Computer.class) {
				st = conn.prepareStatement("SELECT * FROM computer_t WHERE DEVICE_ID_C=?");
				for (InventoryObject o : list) {
					st.setString(1, o.getProperties().get("deviceId"));
					rs = st.executeQuery();
					if (rs.next()) {
						readRow(rs, o);
					}
					rs.close();
				}
			}
		} catch (InstantiationException e) {
			throw new SQLException(e);
		} catch (IllegalAccessException e) {
			throw new SQLException(e);
		} finally {
			DBUtils.close(conn, st, rs);
		}
		return list;
	}

	private static void readRow(ResultSet rs, InventoryObject o) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String label = meta.getColumnLabel(i).toLowerCase();
			String name = label.equals("display_name_c") ? "computerName" : label.equals("cmpcount") ? "count"
					: label.equals("typename") ? "type" : DBConstruction.toSign(label);
			o.getProperties().put(name, rs.getString(i));
		}
	}
}
