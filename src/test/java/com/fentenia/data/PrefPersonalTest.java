package com.fentenia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PrefPersonalTest {

	@Test
	public void columnsContainOnlyTheChosenKeys() {
		PrefPersonal.PrefTicketColumns tc = new PrefPersonal.PrefTicketColumns();
		assertFalse(tc.contains("c_subject"));
		tc.setColumns(new String[] { "c_subject", "c_status" });
		assertTrue(tc.contains("c_status"));
		assertFalse(tc.contains("c_priority"));
		assertFalse(tc.contains(null));

		PrefPersonal.PrefUserColumns uc = new PrefPersonal.PrefUserColumns();
		uc.setColumns(new String[] { "c_email" });
		assertTrue(uc.contains("c_email"));
		assertFalse(uc.contains("c_name"));
	}

	private static PortletConfig portlet(String name, int column, int row) {
		PortletConfig p = new PortletConfig();
		p.setName(name);
		p.setColumn(column);
		p.setRow(row);
		return p;
	}

	@Test
	public void portletsSortByColumnThenRow() {
		PortletConfig[] cfgs = { portlet("c", 1, 0), portlet("b", 0, 1), portlet("d", 1, 1), portlet("a", 0, 0) };
		Arrays.sort(cfgs);
		String[] names = new String[cfgs.length];
		for (int i = 0; i < cfgs.length; i++)
			names[i] = cfgs[i].getName();
		assertArrayEquals(new String[] { "a", "b", "c", "d" }, names);
	}

	@Test
	public void dashboardListIsTheOneThePreferenceKeeps() {
		PrefPersonal p = new PrefTechnician();
		List<PortletConfig> list = p.getPrefDashboard().getPortletConfigs();
		list.add(portlet("a", 0, 0));
		assertTrue(p.getPrefDashboard().getPortletConfigs().contains(list.get(0)));
	}
}
