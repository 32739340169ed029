/*
 * Saves, reads, lists and deletes report settings per customer through ReportDao, which keeps each
 * setting's content in the SETTING_C column of fm_ticket_report_t. The first test shows that a
 * save of an already-saved setting updates it, and that another customer sees none of it. The
 * second inserts a row whose content names no known class: listing skips it, and reading it by id
 * gives null.
 */
package com.fentenia.server;

import static org.junit.Assert.*;

import com.common.server.Dao;
import com.fentenia.data.Period;
import com.fentenia.data.ReportSettingBase;
import com.fentenia.data.TimeSpentReportSetting;

import java.util.List;

import org.junit.Test;

public class ReportDaoTest {
	@Test
	public void reportSettingsAreSavedReadBackAndDeleted() throws Exception {
		long cid = Dao.nextID();
		ReportDao dao = new ReportDao(cid);
		TimeSpentReportSetting setting = new TimeSpentReportSetting();
		setting.setName("weekly");
		setting.setClosedTicketOnly(true);
		Period.RelativePeriod week = new Period.RelativePeriod();
		week.setDays(7);
		setting.setPeriod(week);
		dao.saveReportSetting(setting);
		// Saving a new setting gives it an id.
		assertTrue(setting.getId() > 0);

		setting.setClosedTicketOnly(false);
		// The same object is saved again with its id, so the existing row is updated and the list
		// still holds one setting.
		dao.saveReportSetting(setting);
		List<ReportSettingBase> all = dao.getReportSettings();
		assertEquals(1, all.size());
		TimeSpentReportSetting read = (TimeSpentReportSetting) dao.getReportSetting(setting.getId());
		assertEquals("weekly", read.getName());
		assertFalse(read.getClosedTicketOnly());
		// The relative period survives the round trip with its 7 days.
		assertEquals(7, ((Period.RelativePeriod) read.getPeriod()).getDays());
		// A customer without saved settings gets an empty list.
		assertTrue(new ReportDao(Dao.nextID()).getReportSettings().isEmpty());

		dao.deleteReportSetting(setting);
		assertNull(dao.getReportSetting(setting.getId()));
		assertTrue(dao.getReportSettings().isEmpty());
	}

	@Test
	public void unreadableSettingsAreDroppedWhenListed() throws Exception {
		long cid = Dao.nextID();
		ReportDao dao = new ReportDao(cid);
		ReportSettingBase good = new ReportSettingBase();
		good.setName("good");
		dao.saveReportSetting(good);
		long bad = Dao.nextID();
		// Written directly with SQL, bypassing the DAO, so the stored content cannot be turned
		// back into a setting object.
		TicketTestSupport.exec("INSERT INTO fm_ticket_report_t (ID_C, CUSTOMER_ID_C, NAME_C, SETTING_C) VALUES (?,?,?,?)", bad, cid, "bad", "<no-such-class/>");
		List<ReportSettingBase> all = dao.getReportSettings();
		assertEquals(1, all.size());
		assertEquals("good", all.get(0).getName());
		// A row that cannot be read gives null by id, just as a deleted one does.
		assertNull(dao.getReportSetting(bad));
	}
}
