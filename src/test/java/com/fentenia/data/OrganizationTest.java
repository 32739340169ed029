package com.fentenia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class OrganizationTest {

	private static Organization org(long id, String name) {
		Organization o = new Organization();
		o.setId(id);
		o.setName(name);
		return o;
	}

	@Test
	public void organizationsWithOneIdAreOneKey() {
		Set<Organization> set = new HashSet<Organization>();
		set.add(org(7, "Sales"));
		set.add(org(7, "Sales (renamed)"));
		set.add(org(8, "Support"));
		assertEquals(2, set.size());

		// users without an organization are counted under one unset organization
		Map<Organization, Integer> totals = new HashMap<Organization, Integer>();
		totals.put(new Organization(), 3);
		totals.put(new Organization(), 4);
		assertEquals(1, totals.size());
		assertNotEquals(org(7, "Sales"), org(8, "Sales"));
	}

	@Test
	public void newObjectsCountAsNotYetStored() {
		// the DAOs insert (and give an ID to) objects whose ID is -1
		assertEquals(-1L, new Organization().getId());
		assertEquals(-1L, new Group().getID());
		assertEquals(-1L, new Attach().getID());
		assertEquals(-1L, new CommentAttach().getID());
		assertEquals(-1L, new ReportSettingBase().getId());
	}
}
