package com.fentenia.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fentenia.server.PrefDao;

import org.junit.Test;

public class PrefGlobalTest {

	@Test
	public void ssoSettingIsStoredWithTheCustomerSettings() {
		long customerId = System.nanoTime();
		PrefGlobal pg = new PrefGlobal();
		SsoSetting sso = new SsoSetting();
		sso.setSharedSecret("s3cret");
		sso.setIpRenate("10.1.0.1-10.1.0.20");
		pg.getPrefCustomerSettings().setSsoSetting(sso);
		pg.getPrefCustomerSettings().setEnableOpenRegister(true);
		new PrefDao(customerId).writePrefCustomer(2, pg);

		// read back the way SsoServlet and HelpDesk read it
		PrefGlobal read = new PrefDao(customerId).getPrefCustomer();
		assertTrue(read.getPrefCustomerSettings().enableOpenRegister());
		SsoSetting readSso = read.getSsoSetting();
		assertNotNull(readSso);
		assertTrue(readSso.permitted("10.1.0.7"));
		assertFalse(readSso.permitted("10.1.0.21"));
	}

	@Test
	public void noCustomerSettingsMeansNoSso() {
		assertNull(new PrefDao(System.nanoTime()).getPrefCustomer().getSsoSetting());
		PrefGlobal pg = new PrefGlobal();
		pg.setPrefCustomerSettings(null);
		assertNull(pg.getSsoSetting());
	}
}
