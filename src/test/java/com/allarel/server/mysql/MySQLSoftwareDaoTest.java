/*
 * Seeds one fresh customer with devices, software, licences and patches through raw inserts, then
 * checks MySQLSoftwareDao's paged, sorted lists and its counts against totals known from the seed.
 * The seed runs once for the class, so every test reads the same rows, and all ids come from
 * Dao.nextID. software() writes a software, this customer's licence row and one install per
 * device; patch() writes a patch and one install per device.
 */
package com.allarel.server.mysql;

import static com.fentenia.server.TicketTestSupport.exec;
import static org.junit.Assert.assertEquals;

import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.common.server.Dao;
import com.extjs.gxt.ui.client.Style.SortDir;
import com.extjs.gxt.ui.client.data.BasePagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MySQLSoftwareDaoTest {
	static long cid;
	static MySQLSoftwareDao dao;

	/** Three devices; Alpha: 1 licence, 2 installs; Beta: 5 licences, 1 install; Gamma: 1 licence, 1 install,
	 * expired; Delta: uncounted licence, 1 install. Patch KB1 on two devices, KB2 on one. Another customer holds
	 * licences for Alpha and Gamma, unexpired. */
	@BeforeClass
	public static void seed() throws Exception {
		cid = Dao.nextID();
		dao = new MySQLSoftwareDao(cid);
		long[] d = new long[3];
		for (int i = 0; i < d.length; i++) {
			d[i] = Dao.nextID();
			exec("INSERT INTO device_t (DEVICE_ID_C, CUSTOMER_ID_C, NAME_C, TYPE_C) VALUES (?,?,?,1)", d[i], cid, "PC" + i);
		}
		// 86400000 ms is 24*60*60*1000, a day, so Gamma's licence has already expired.
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		long alpha = software("Alpha", 1, null, d[0], d[1]);
		software("Beta", 5, null, d[2]);
		long gamma = software("Gamma", 1, yesterday, d[2]);
		// Licences of other customers, with fresh ids, for Alpha and Gamma with count 9 and no
		// expiry; the results below show they change neither this customer's counts nor Gamma's
		// expiry.
		exec("INSERT INTO software_license_t (SOFTWARE_ID_C, CUSTOMER_ID_C, TYPE_C, LICENSE_COUNT_C) VALUES (?,?,1,9),(?,?,1,9)",
				alpha, Dao.nextID(), gamma, Dao.nextID());
		// Delta's licence count of -1 shows in the list as /-1.
		software("Delta", -1, null, d[0]);
		patch("KB1", d[0], d[1]);
		patch("KB2", d[2]);
	}

	private static long software(String name, long licenses, Date expiry, long... devices) throws Exception {
		long id = Dao.nextID();
		exec("INSERT INTO software_t (SOFTWARE_ID_C, NAME_C, VERSION_C, PUBLISHER_C) VALUES (?,?,?,?)", id, name, "1.0", "Acme");
		exec("INSERT INTO software_license_t (SOFTWARE_ID_C, CUSTOMER_ID_C, TYPE_C, LICENSE_COUNT_C, EXPIRY_DATE_C) VALUES (?,?,1,?,?)",
				id, cid, licenses, expiry);
		for (long device : devices) {
			exec("INSERT INTO installed_software_t (SOFTWARE_ID_C, DEVICE_ID_C, CUSTOMER_ID_C) VALUES (?,?,?)", id, device, cid);
		}
		return id;
	}

	private static void patch(String hotfix, long... devices) throws Exception {
		long id = Dao.nextID();
		exec("INSERT INTO patch_t (PATCH_ID_C, HOTFIX_ID_C, SERVICE_PACK_C) VALUES (?,?,?)", id, hotfix, "SP1");
		for (long device : devices) {
			exec("INSERT INTO installed_patch_t (PATCH_ID_C, DEVICE_ID_C, CUSTOMER_ID_C) VALUES (?,?,?)", id, device, cid);
		}
	}

	/** A paging request as the grids send it. */
	private static BasePagingLoadConfig paging(int offset, int limit, String sortField, SortDir sortDir) {
		BasePagingLoadConfig config = new BasePagingLoadConfig(offset, limit);
		config.setSortField(sortField);
		config.setSortDir(sortDir);
		return config;
	}

	private static List<String> names(PagingLoadResult<CustomerSoftwareInfo> result) {
		List<String> list = new ArrayList<String>();
		for (CustomerSoftwareInfo info : result.getData()) {
			// Formats each row as name:installs/licences, e.g. Alpha:2/1.
			list.add(info.getSoftware().getName() + ":" + info.getCount() + "/" + info.getLicenseCount());
		}
		return list;
	}

	@Test
	public void softwareListIsSortedPagedAndCountsInstalls() throws Exception {
		PagingLoadResult<CustomerSoftwareInfo> result = dao.getSoftwares(paging(0, 10, "name", SortDir.ASC));
		// Sorted by name ascending; each count is the number of installs, and the licence count is
		// this customer's only.
		assertEquals("[Alpha:2/1, Beta:1/5, Delta:1/-1, Gamma:1/1]", names(result).toString());
		assertEquals(4, result.getTotalLength());
		// Offset 1 and limit 2 return two rows, while the total length still counts all four
		// softwares.
		result = dao.getSoftwares(paging(1, 2, "count", SortDir.DESC));
		assertEquals(2, result.getData().size());
		assertEquals(1, result.getOffset());
		assertEquals(4, result.getTotalLength());
	}

	@Test
	public void patchListCountsDevicesPerPatch() throws Exception {
		PagingLoadResult<CustomerPatchInfo> result = dao.getPatches(paging(0, 10, "count", SortDir.DESC));
		assertEquals(2, result.getTotalLength());
		CustomerPatchInfo first = result.getData().get(0);
		// Sorted by count descending, KB1 and its two devices come first.
		assertEquals("KB1 SP1 2", first.getPatch().getHotfixID() + " " + first.getPatch().getServicePack() + " " + first.getCount());
		assertEquals(1, result.getData().get(1).getCount());
	}

	@Test
	public void countsAndLicenceLists() throws Exception {
		assertEquals(4, dao.getSoftwaresCount());
		// Types 1 and 2 find Alpha (more installs than licences) and Beta (fewer), as the lists
		// below show; type 3 finds one software and type 4 none.
		assertEquals(1, dao.getSoftwareCountByLicenseCountType(1));
		assertEquals(1, dao.getSoftwareCountByLicenseCountType(2));
		assertEquals(1, dao.getSoftwareCountByLicenseCountType(3));
		assertEquals(0, dao.getSoftwareCountByLicenseCountType(4));
		// Only Gamma's own licence is past its expiry date.
		assertEquals(1, dao.getExpireLicensedSoftwareCount());
		PagingLoadResult<CustomerSoftwareInfo> overused = dao.getSoftwaresByLicenseCountType(paging(0, 10, "name", SortDir.ASC), 1);
		assertEquals("[Alpha:2/1]", names(overused).toString());
		assertEquals(1, overused.getTotalLength());
		// A null paging config still returns the matching rows.
		assertEquals("[Beta:1/5]", names(dao.getSoftwaresByLicenseCountType(null, 2)).toString());
		PagingLoadResult<CustomerSoftwareInfo> expired = dao.getExpireLicensedSoftwares(paging(0, 10, "licenseCount", SortDir.DESC));
		assertEquals("[Gamma:1/1]", names(expired).toString());
		assertEquals(1, expired.getTotalLength());
	}
}
