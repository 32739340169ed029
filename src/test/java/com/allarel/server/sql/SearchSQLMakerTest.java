/*
 * Checks the SQL makers of device search against seeded rows. Each maker builds a query statement
 * and a count statement on an open connection, and the tests compare the device ids found and the
 * total. NormalSearchSQLMaker searches one module field, PropertySearchSQLMaker name/value
 * properties, and AdvanceSearchSQLMaker combines module and property conditions. _offset and
 * _limit page the query, while the count statement still reports every match.
 */
package com.allarel.server.sql;

import static com.fentenia.server.TicketTestSupport.exec;
import static org.junit.Assert.assertEquals;

import com.allarel.web.client.search.AdvanceSearchCondition;
import com.allarel.web.client.search.FieldSearchCondition;
import com.allarel.web.client.search.ModuleSearchCondition;
import com.allarel.web.client.search.PropertySearchCondition;
import com.common.server.DBUtils;
import com.common.server.Dao;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchSQLMakerTest {
	static long cid;
	/**
	 * Device ids of the four computers; the processor component of a device takes its id + 1.
	 */
	static long a, b, c, e;
	Connection conn;

	/** Four computers of one customer: A (8 GB, Xeon E5, owner alice), B (4 GB, Core i7 whose processor
	 * has owner alice), C (16 GB, xeon gold, owner bob), E (2 GB, no processor, a property without value). */
	@BeforeClass
	public static void seed() throws Exception {
		cid = Dao.nextID();
		// Takes the id modulo a million and adds a million, so each run gets a type code of its
		// own, e.g. cid 123456789 gives 1456789.
		int type = 1000000 + (int) (cid % 1000000L); // clear of code 1, the computers of the other tests
		exec("INSERT INTO device_type_t (CODE_C, TYPE_C) VALUES (?,?)", type, "Desktop " + type);
		a = device(type, "PC-A", 8192, "Xeon E5");
		b = device(type, "PC-B", 4096, "Core i7");
		c = device(type, "PC-C", 16384, "xeon gold");
		e = device(type, "PC-E", 2048, null);
		exec("INSERT INTO device_property_t (DEVICE_ID_C, NAME_C, VALUE_C) VALUES (?,?,?)", a, "owner", "alice");
		// Sits on B's processor component (b + 1), not on B itself, so B can only match when the
		// property search also reads component properties.
		exec("INSERT INTO component_property_t (COMPONENT_ID_C, NAME_C, VALUE_C) VALUES (?,?,?)", b + 1, "owner", "alice");
		exec("INSERT INTO device_property_t (DEVICE_ID_C, NAME_C, VALUE_C) VALUES (?,?,?)", c, "owner", "bob");
		// A property with a NULL value, which the negated-condition test relies on.
		exec("INSERT INTO device_property_t (DEVICE_ID_C, NAME_C, VALUE_C) VALUES (?,?,NULL)", e, "note");
	}

	private static long device(int type, String name, int memory, String family) throws Exception {
		long id = Dao.nextID();
		exec("INSERT INTO device_t (DEVICE_ID_C, CUSTOMER_ID_C, NAME_C, MANUFACTURER_C, TYPE_C) VALUES (?,?,?,?,?)",
				id, cid, name, "Acme", type);
		exec("INSERT INTO computer_t (DEVICE_ID_C, DISPLAY_NAME_C, MEMORY_C) VALUES (?,?,?)", id, name, memory);
		if (family != null) {
			exec("INSERT INTO component_t (COMPONENT_ID_C, DEVICE_ID_C, NAME_C, MANUFACTURER_C) VALUES (?,?,?,?)",
					id + 1, id, "CPU", "Intel");
			// Family and a speed of 2400 for the component just written under id + 1.
			exec("INSERT INTO processor_t (COMPONENT_ID_C, FAMILY_C, SPEED_C) VALUES (?,?,?)", id + 1, family, 2400);
		}
		// Draws and discards one id; the processor component above used id + 1 without drawing it.
		Dao.nextID();
		return id;
	}

	@Before
	public void open() throws Exception {
		// Each test gets a connection of its own, closed after it in close().
		conn = DBUtils.getConnection();
	}

	@After
	public void close() throws Exception {
		conn.close();
	}

	/** Values of the column of every row of the statement, which is closed. */
	private static List<Object> column(PreparedStatement ps, String column) throws Exception {
		List<Object> list = new ArrayList<Object>();
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			list.add(rs.getObject(column));
		}
		ps.close();
		return list;
	}

	private HashSet<Object> ids(SearchSQLMaker maker, String column) throws Exception {
		// Compared as a set, so the order of the rows does not matter.
		return new HashSet<Object>(column(maker.getQueryStatement(conn), column));
	}

	private int total(SearchSQLMaker maker) throws Exception {
		// The count statement returns one row whose count(*) column holds the total, read through
		// Number so that either integer type works.
		return ((Number) column(maker.getRecordsTotalStatement(conn), "count(*)").get(0)).intValue();
	}

	private static HashSet<Object> set(Object... ids) {
		return new HashSet<Object>(Arrays.asList(ids));
	}

	private static PropertySearchCondition property(String name, String operation, Serializable value) {
		PropertySearchCondition p = new PropertySearchCondition();
		p.setPropertyName(name);
		p.setOperation(operation);
		p.setSearchValue(value);
		return p;
	}

	private static ModuleSearchCondition module(String name, String field, String operation, Serializable... values) {
		FieldSearchCondition f = new FieldSearchCondition();
		f.setFieldName(field);
		f.setOperation(operation);
		for (int i = 0; i < values.length; i++) {
			// Values are keyed v0, v1 and so on; compare_between reads two of them.
			f.getFieldValue().put("v" + i, values[i]);
		}
		ModuleSearchCondition m = new ModuleSearchCondition();
		m.setModuleName(name);
		m.getFieldSearchConditions().add(f);
		return m;
	}

	@Test
	public void normalSearchFindsTheComponentsOfAModuleFieldWithMySQLPaging() throws Exception {
		NormalSearchSQLMaker maker = new NormalSearchSQLMaker("PROCESSORS", "family", "Xeon E5", cid);
		maker._offset = 0;
		maker._limit = 10;
		// Only A's family equals the search value exactly.
		assertEquals(set(a), ids(maker, "device_id_c"));
		// cmpCount gives one matching component for A.
		assertEquals(Arrays.asList((Object) 1L), column(maker.getQueryStatement(conn), "cmpCount"));
		// a component column (component_t b) when the module has no such field
		maker = new NormalSearchSQLMaker("PROCESSORS", "manufacturer", "Intel", cid);
		// The three devices with a processor all share its manufacturer; E has no component.
		assertEquals(set(a, b, c), ids(maker, "device_id_c"));
		assertEquals(3, total(maker));
	}

	@Test
	public void propertySearchMatchesDevicePropertiesAndComponentPropertiesPaged() throws Exception {
		PropertySearchSQLMaker maker = new PropertySearchSQLMaker(Arrays.asList(property("owner", "compare_equals", "alice")), cid);
		// A matches through its device property, B through its processor's property.
		assertEquals(set(a, b), ids(maker, "device_id_c"));
		maker._offset = 1;
		maker._limit = 5;
		// Offset 1 skips one of the two matches, leaving one row, while the total still counts
		// both.
		assertEquals(1, column(maker.getQueryStatement(conn), "device_id_c").size());
		assertEquals(2, total(maker));
	}

	@Test
	public void negatedPropertyConditionsKeepTheNullTestInsideTheirDevice() throws Exception {
		// E's value-less "note" must not make every device match "owner != alice"
		PropertySearchSQLMaker maker = new PropertySearchSQLMaker(Arrays.asList(property("owner", "compare_not_equals", "alice")), cid);
		// A and B are owned by alice and E has no owner at all, so only C remains.
		assertEquals(set(c), ids(maker, "device_id_c"));
		AdvanceSearchCondition condition = new AdvanceSearchCondition();
		condition.setSearchStyle("computer");
		condition.getPropertyConditionList().add(property("owner", "compare_not_equals", "alice"));
		// The advanced maker keeps the same rule; its id column is read as DEVICE_ID_C.
		assertEquals(set(c), ids(new AdvanceSearchSQLMaker(condition, cid), "DEVICE_ID_C"));
	}

	@Test
	public void advancedSearchJoinsModuleAndPropertyConditions() throws Exception {
		AdvanceSearchCondition condition = new AdvanceSearchCondition();
		condition.setSearchStyle("computer");
		// At least 8192 of memory keeps A and C, and the contains test on the family matches both
		// of them despite the different case, so two devices qualify.
		condition.getModuleSearchConditions().add(module("computer", "memory", "compare_big_or_equal", 8192));
		condition.getModuleSearchConditions().add(module("PROCESSORS", "family", "compare_contains", "XEON"));
		AdvanceSearchSQLMaker maker = new AdvanceSearchSQLMaker(condition, cid);
		maker._offset = 0;
		maker._limit = 1;
		// Limit 1 returns one of the two devices while the total reports both.
		assertEquals(1, ids(maker, "DEVICE_ID_C").size());
		assertEquals(2, total(maker));
		condition.getPropertyConditionList().add(property("owner", "compare_equals", "bob"));
		// Adding owner bob narrows the result to C.
		assertEquals(set(c), ids(new AdvanceSearchSQLMaker(condition, cid), "DEVICE_ID_C"));
	}

	@Test
	public void advancedSearchBindsBothValuesOfBetweenAndDeviceFieldsOfTheSearchedModule() throws Exception {
		AdvanceSearchCondition condition = new AdvanceSearchCondition();
		condition.setSearchStyle("computer");
		// Both values of between are bound: A's 8192 and B's 4096 fall inside 4000 to 9000, C's
		// 16384 and E's 2048 do not.
		condition.getModuleSearchConditions().add(module("computer", "memory", "compare_between", 4000, 9000));
		assertEquals(set(a, b), ids(new AdvanceSearchSQLMaker(condition, cid), "DEVICE_ID_C"));
		condition.getModuleSearchConditions().clear();
		condition.getModuleSearchConditions().add(module("computer", "name", "compare_not_equals", "PC-A"));
		List<Object> found = column(new AdvanceSearchSQLMaker(condition, cid).getQueryStatement(conn), "typename");
		// A device-name condition on the computer module leaves B, C and E, three rows.
		assertEquals(3, found.size());
	}

	@Test
	public void advancedSearchReadsAComponentFieldOfTheSearchedModule() throws Exception {
		AdvanceSearchCondition condition = new AdvanceSearchCondition();
		condition.setSearchStyle("computer");
		// Matches the id of B's processor component, b + 1.
		condition.getModuleSearchConditions().add(module("computer", "componentId", "compare_equals", b + 1));
		assertEquals(set(b), ids(new AdvanceSearchSQLMaker(condition, cid), "DEVICE_ID_C"));
		// with a column of computer_t, in the computer subquery
		condition.getModuleSearchConditions().get(0).getFieldSearchConditions().add(
				module("computer", "memory", "compare_big_than", 4000).getFieldSearchConditions().iterator().next());
		// B's memory of 4096 is over 4000, so B still matches.
		assertEquals(set(b), ids(new AdvanceSearchSQLMaker(condition, cid), "DEVICE_ID_C"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aRawOperatorOutsideTheListIsRefused() throws Exception {
		// between is not one of the compare_ operation names, so building the SQL throws
		// IllegalArgumentException.
		new PropertySearchSQLMaker(Arrays.asList(property("owner", "between", "a")), cid).getSQL();
	}
}
