/*
 * Writes and reads back, through PrefDao, the data kept per customer: personal and technician
 * preferences, customer preferences, the account owner and orders, and the email allow/deny list.
 * Each test takes a fresh customer id from Dao.nextID, so no rows are shared between tests. The
 * checks read state back only through the same DAO, except two direct SQL calls to plant and
 * inspect a broken preference row.
 */
package com.fentenia.server;

import static com.fentenia.server.TicketTestSupport.refused;
import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.data.AccountOrder;
import com.fentenia.data.AccountOwner;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.User;
import com.fentenia.data.UserAdmission.WBData;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class PrefDaoTest {
	/**
	 * Builds one list entry. The tests add entries with type 1 and expect an add with type 0 of an
	 * existing value to be refused.
	 */
	private static WBData item(String value, int type) {
		WBData data = new WBData();
		data.setValue(value);
		data.setType(type);
		return data;
	}

	@Test
	public void personalPreferencesAndTechnicianPermissionAreWrittenAndReadBack() {
		long cid = Dao.nextID();
		User tech = TicketTestSupport.addUser(cid, "tech", 2);
		PrefDao dao = DaoManager.getInstance().getPrefDao(cid);
		// Nothing has been written for the user yet, so the read gives null rather than an empty
		// object.
		assertNull(dao.getPrefPersonal(tech.getId()));

		PrefPersonal pref = new PrefPersonal();
		PrefPersonal.PrefGeneral general = new PrefPersonal.PrefGeneral();
		general.setSignature("Regards");
		pref.setPrefGeneral(general);
		dao.writePrefPersonal(tech.getId(), 0, pref);
		PrefPersonal.PrefAppearance appearance = new PrefPersonal.PrefAppearance();
		PrefTechnician.PrefTechStartUpTab tab = new PrefTechnician.PrefTechStartUpTab();
		tab.setStartUpTab("t_ticket");
		appearance.setStartupTab(tab);
		pref.setPrefAppearance(appearance);
		// Type 0 and type 1 are separate writes of the same object. The read below still holds the
		// signature and the start-up tab together.
		dao.writePrefPersonal(tech.getId(), 1, pref);
		assertNull(dao.getPrefPermission(tech));
		assertTrue(dao.writePrefPermission(tech, new PrefTechnician.PrefPermission()));

		PrefPersonal read = dao.getPrefPersonal(tech.getId());
		// The user was added with role 2, and the read gives a PrefTechnician that carries the
		// permission written above.
		assertTrue(read instanceof PrefTechnician);
		assertEquals("Regards", read.getPrefGeneral().getSignature());
		assertEquals("t_ticket", read.getPrefAppearance().getStartupTab().getStartUpTab());
		assertNotNull(((PrefTechnician) read).getPrefPermission());
		assertNotNull(dao.getPrefPermission(tech));
	}

	@Test
	public void customerPreferencesAreWrittenAndReadBack() {
		long cid = Dao.nextID();
		PrefDao dao = DaoManager.getInstance().getPrefDao(cid);
		PrefGlobal pref = new PrefGlobal();
		PrefGlobal.PrefGeneral general = new PrefGlobal.PrefGeneral();
		general.setEndUserWebClient("struts");
		general.setDefaultPriority((short) 2);
		pref.setPrefGeneral(general);
		PrefGlobal.PrefCustomerSettings settings = new PrefGlobal.PrefCustomerSettings();
		settings.setEnableOpenRegister(true);
		pref.setPrefCustomerSettings(settings);
		dao.writePrefCustomer(0, pref);
		// The rewrite of type 0 with priority 3 replaces the first one: the read gives 3, not 2.
		dao.writePrefCustomer(2, pref);
		general.setDefaultPriority((short) 3);
		dao.writePrefCustomer(0, pref);

		PrefGlobal read = dao.getPrefCustomer();
		assertEquals("struts", read.getPrefGeneral().getEndUserWebClient());
		assertEquals(3, read.getPrefGeneral().getDefaultPriority());
		assertTrue(read.getPrefCustomerSettings().enableOpenRegister());
		// A customer with no rows still gets a PrefGlobal with a PrefGeneral, only with its fields
		// unset.
		assertNull(DaoManager.getInstance().getPrefDao(Dao.nextID()).getPrefCustomer().getPrefGeneral().getEndUserWebClient());
	}

	@Test
	public void aCustomerPreferenceRowThatCannotBeReadIsDroppedAlone() throws Exception {
		long cid = Dao.nextID();
		PrefDao dao = DaoManager.getInstance().getPrefDao(cid);
		PrefGlobal pref = new PrefGlobal();
		pref.setPrefGeneral(new PrefGlobal.PrefGeneral());
		dao.writePrefCustomer(0, pref);
		// Row type 1 holds text that cannot be read. The read keeps row 0 and deletes the broken
		// row, leaving type 0 alone in the table.
		TicketTestSupport.exec("INSERT INTO fm_global_pref (CUSTOMER_ID_C, TYPE_C, VALUE_C) VALUES (?,1,'<broken')", cid);
		assertNotNull(dao.getPrefCustomer().getPrefGeneral());
		assertEquals(Arrays.asList("0"), TicketTestSupport.rows("SELECT TYPE_C FROM fm_global_pref WHERE CUSTOMER_ID_C=?", cid));
	}

	@Test
	public void accountOwnerAndOrdersAreKeptPerCustomer() {
		long cid = Dao.nextID();
		PrefDao dao = DaoManager.getInstance().getPrefDao(cid);
		assertNull(dao.getAccountOwner());
		AccountOwner owner = new AccountOwner();
		owner.setCompanyName("Acme");
		owner.setEmail("owner@acme.example");
		dao.saveAccountOwner(owner);
		// The second save starts from the read-back owner, so it updates the row and keeps the
		// company name.
		owner = dao.getAccountOwner();
		owner.setPhone("555");
		dao.saveAccountOwner(owner);
		Date end = new Date(System.currentTimeMillis() + 86400000L * 30);
		dao.updateServiceEndDate(end);
		AccountOwner read = dao.getAccountOwner();
		assertEquals("Acme", read.getCompanyName());
		assertEquals("555", read.getPhone());
		assertNotNull(read.getServiceFrom());
		// Compared through java.sql.Date strings, so only the day must match, not the time.
		assertEquals(new java.sql.Date(end.getTime()).toString(), read.getServiceTo().toString());

		for (int i = 1; i <= 3; i++) {
			AccountOrder order = new AccountOrder();
			order.setCustomerId(cid);
			order.setOrderID("o" + i);
			order.setEdition("msp");
			order.setAgents(i);
			// Orders are dated 9, 8 and 7 days ago for i = 1..3, so o3 is the newest.
			order.setDate(new Date(System.currentTimeMillis() - 86400000L * (10 - i)));
			dao.saveOrder(order);
		}
		assertEquals("o3", dao.getLastAccountOrder().getOrderID());
		assertEquals(3, dao.getLastAccountOrder().getAgents());
		com.extjs.gxt.ui.client.data.BasePagingLoadResult<AccountOrder> page =
				dao.getAccountOrders(new com.extjs.gxt.ui.client.data.BasePagingLoadConfig(1, 1));
		assertEquals(3, page.getTotalLength());
		assertEquals("o2", page.getData().get(0).getOrderID());
	}

	@Test
	public void emailAllowDenyListDecidesWhoMayWrite() throws Exception {
		PrefDao dao = DaoManager.getInstance().getPrefDao(Dao.nextID());
		// With an empty list every address is allowed.
		assertTrue(dao.emailAllowed("anyone@any.example"));
		WBData spam = dao.addWBItem(item("spam.example", 1));
		dao.addWBItem(item("boss@ok.example", 1));
		// A domain entry blocks every address in it; an address entry blocks only that address.
		assertFalse(dao.emailAllowed("x@spam.example"));
		assertFalse(dao.emailAllowed("boss@ok.example"));
		assertTrue(dao.emailAllowed("other@ok.example"));
		refused("", () -> dao.addWBItem(item("spam.example", 0)));

		// After the switch, listed addresses are allowed and others refused. The two entries are
		// then reported under type 0 and none under type 1.
		assertTrue(dao.changeWBList(true));
		assertTrue(dao.emailAllowed("x@spam.example"));
		assertFalse(dao.emailAllowed("other@ok.example"));
		spam.setValue("ham.example");
		dao.modifyWBItem(spam);
		assertTrue(dao.emailAllowed("y@ham.example"));
		assertEquals(2, dao.getWBList(0).size());
		assertTrue(dao.getWBList(1).isEmpty());

		for (WBData data : dao.getWBList(-1))
			dao.deleteWBItem(data);
		assertTrue(dao.emailAllowed("other@ok.example"));
	}
}
