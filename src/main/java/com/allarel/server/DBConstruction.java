/*
 * Builds a map from screen alias to a TableObject listing each table's columns, read from JDBC
 * database metadata. Both getInstance and getTableConstruction are synchronized and cache their
 * result, so the metadata is queried on the first call only and later calls return the same map.
 * toSign produces the property names that InventoryDao also uses for search results.
 */
package com.allarel.server;

import com.common.server.DBUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * The searchable inventory tables by the alias the screens use. The columns are read once from the
 * database; each is keyed by its sign, the column name without "_C" in camel case (SOCKET_DESIGNATION_C
 * is socketDesignation).
 */
public class DBConstruction {
	static Log _logger = LogFactory.getLog(DBConstruction.class);

	/**
	 * Pairs of alias and table name. The alias is the map key, the same string InventoryDao's
	 * search is keyed by.
	 */
	private static final String[][] TABLES = {
		{"device", "device_t"}, {"component", "component_t"}, {"computer", "computer_t"},
		{"MOTHERBOARD", "motherboard_t"}, {"PROCESSORS", "processor_t"}, {"BIOS", "bios_t"},
		{"MONITOR", "monitor_t"}, {"HARDDISK", "harddisk_t"}, {"CD_ROM", "cdrom_t"},
		{"POINTING_DEVICE", "pointing_device_t"}, {"SOUND", "sound_t"}, {"USB_CONTROLLERS", "usb_controller_t"},
		{"NETWORK_ADAPTER", "network_adapter_t"}, {"VIDEO", "video_t"}, {"KEYBOARD", "keyboard_t"},
		{"USB_HUBS", "usb_hub_t"}, {"SERIAL_PORT", "serial_port_t"}};

	private static DBConstruction _instance;

	private HashMap<String, TableObject> _tables;

	public static synchronized DBConstruction getInstance() {
		if (_instance == null) {
			_instance = new DBConstruction();
		}
		return _instance;
	}

	public synchronized HashMap<String, TableObject> getTableConstruction() {
		if (_tables == null) {
			// A failed load still returns whatever tables were read, and that map is cached, so
			// the load is not tried again.
			_tables = load();
		}
		return _tables;
	}

	private HashMap<String, TableObject> load() {
		HashMap<String, TableObject> tables = new HashMap<String, TableObject>();
		Connection conn = null;
		ResultSet rs = null;
		try {
			conn = DBUtils.getConnection();
			DatabaseMetaData meta = conn.getMetaData();
			for (String[] t : TABLES) {
				TableObject obj = new TableObject(t[0], t[1]);
				// Asks for every column of the table in the connection's catalog, across all
				// schemas.
				rs = meta.getColumns(conn.getCatalog(), null, t[1], null);
				while (rs.next()) {
					String column = rs.getString("COLUMN_NAME");
					obj.addColumn(toSign(column), column, Integer.valueOf(rs.getInt("DATA_TYPE")),
							Boolean.valueOf(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
				}
				// Closed and nulled after each table so the finally block never closes the same
				// result set twice.
				rs.close();
				rs = null;
				tables.put(t[0], obj);
			}
		} catch (Exception e) {
			// Any failure ends the loop, and tables read before it stay in the returned map.
			_logger.error("table construction", e);
		} finally {
			DBUtils.close(conn, null, rs);
		}
		return tables;
	}

	/**
	 * Lower-cases the name, drops one trailing _c and upper-cases each letter that follows an
	 * underscore. For example, DEVICE_ID_C gives deviceId, the key InventoryDao reads back for
	 * computer rows.
	 */
	static String toSign(String column) {
		// Lower-casing first means a name already in camel case loses its capitals, so deviceId
		// gives deviceid.
		String name = column.toLowerCase();
		if (name.endsWith("_c")) {
			name = name.substring(0, name.length() - 2);
		}
		StringBuilder sign = new StringBuilder();
		boolean upper = false;
		for (char c : name.toCharArray()) {
			// A leading underscore also upper-cases the first letter, so _x gives X, and repeated
			// underscores collapse into one boundary.
			if (c == '_') {
				upper = true;
			} else {
				sign.append(upper ? Character.toUpperCase(c) : c);
				upper = false;
			}
		}
		return sign.toString();
	}
}
