/*
 * Serves inventory lookups for the logged-in user: getSearchFields lists the comparable column
 * names of each table, search picks an SQL maker for the table and runs it on that user's customer
 * data, and getImageMap returns a string kept in the session. Each method returns null when
 * getUser gives no user.
 */
package com.allarel.web.server;

import com.allarel.inventory.InventoryObject;
import com.allarel.server.DBConstruction;
import com.allarel.server.DaoManager;
import com.allarel.server.TableObject;
import com.allarel.server.sql.AdvanceSearchSQLMaker;
import com.allarel.server.sql.NormalSearchSQLMaker;
import com.allarel.server.sql.PropertySearchSQLMaker;
import com.allarel.server.sql.SearchSQLMaker;
import com.allarel.web.client.InventoryService;
import com.allarel.web.client.search.AdvanceSearchCondition;
import com.allarel.web.client.search.FieldSearchCondition;
import com.allarel.web.client.search.ModuleSearchCondition;
import com.allarel.web.client.search.PropertySearchCondition;
import com.fentenia.data.User;
import com.fentenia.web.server.RemoteServiceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class InventoryServiceImpl extends RemoteServiceBase implements InventoryService {
	private static final long serialVersionUID = 1L;

	/**
	 * A table's own columns, then those of the device (for the computers) or of the component (for a
	 * hardware table), which the searches also compare; ids are left out.
	 */
	public HashMap<String, ArrayList<String>> getSearchFields() {
		if (getUser() == null) {
			return null;
		}
		HashMap<String, TableObject> tables = DBConstruction.getInstance().getTableConstruction();
		HashMap<String, ArrayList<String>> fields = new HashMap<String, ArrayList<String>>();
		for (Map.Entry<String, TableObject> e : tables.entrySet()) {
			// The two base tables get no entry of their own; their columns are only merged into
			// the other tables' lists.
			if (e.getKey().equals("device") || e.getKey().equals("component")) {
				continue;
			}
			// The set keeps the table's own columns first and drops a name the base table repeats;
			// e.g. own {name, deviceId} plus device {deviceId, ip} gives name, deviceId, ip, and
			// the filter below leaves name, ip.
			LinkedHashSet<String> names = new LinkedHashSet<String>(e.getValue().getColumns().keySet());
			names.addAll(tables.get(e.getKey().equals("computer") ? "device" : "component").getColumns().keySet());
			ArrayList<String> list = new ArrayList<String>();
			for (String name : names) {
				if (!name.endsWith("Id")) {
					list.add(name);
				}
			}
			fields.put(e.getKey(), list);
		}
		return fields;
	}

	/**
	 * A hardware table by the normal search; the computers by the advanced search on their module, or
	 * all of them by the property search without conditions.
	 */
	public ArrayList<InventoryObject> search(String table, String field, String value) {
		User user = getUser();
		if (user == null) {
			return null;
		}
		long customerID = getCustomerID(user);
		SearchSQLMaker maker;
		// Non-computer tables use the normal search; for computers a null or empty field means no
		// conditions, otherwise a single equality condition on the field is wrapped in a module
		// condition and an advanced search, both named by the table.
		if (!"computer".equals(table)) {
			maker = new NormalSearchSQLMaker(table, field, value, customerID);
		} else if (field == null || field.length() == 0) {
			maker = new PropertySearchSQLMaker(new ArrayList<PropertySearchCondition>(), customerID);
		} else {
			FieldSearchCondition condition = new FieldSearchCondition();
			condition.setFieldName(field);
			condition.setOperation("compare_equals");
			condition.getFieldValue().put(field, value);
			ModuleSearchCondition module = new ModuleSearchCondition();
			module.setModuleName(table);
			module.getFieldSearchConditions().add(condition);
			AdvanceSearchCondition search = new AdvanceSearchCondition();
			search.setSearchStyle(table);
			search.getModuleSearchConditions().add(module);
			maker = new AdvanceSearchSQLMaker(search, customerID);
		}
		try {
			return DaoManager.getInstance().getInventoryDao(customerID).search(maker, table);
		} catch (Exception e) {
			_logger.error("search " + table + "." + field, e);
			throw new IllegalArgumentException("The search failed: " + e.getMessage());
		}
	}

	public String getImageMap(String mapID) {
		if (getUser() == null) {
			return null;
		}
		// The map id serves directly as the session attribute name, so an unknown id yields null.
		return (String) getThreadLocalRequest().getSession().getAttribute(mapID);
	}
}
