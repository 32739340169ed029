package com.fentenia.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SsoSettingTest {

	private static SsoSetting restricted(String list) {
		SsoSetting sso = new SsoSetting();
		sso.setIpRenate(list);
		return sso;
	}

	@Test
	public void addressesAndRangesInTheListArePermitted() {
		SsoSetting sso = restricted("10.0.0.5, 192.168.1.10-192.168.1.99,::1");
		assertTrue(sso.permitted("10.0.0.5"));
		assertTrue(sso.permitted("192.168.1.10"));
		assertTrue(sso.permitted("192.168.1.99"));
		assertTrue(sso.permitted("192.168.1.50"));
		assertTrue(sso.permitted("::1"));
	}

	@Test
	public void addressesOutsideTheListAreRefused() {
		SsoSetting sso = restricted("10.0.0.5, 192.168.1.10-192.168.1.99");
		assertFalse(sso.permitted("10.0.0.6"));
		assertFalse(sso.permitted("192.168.1.9"));
		assertFalse(sso.permitted("192.168.1.100"));
		assertFalse(sso.permitted("192.168.2.50"));
		assertFalse(sso.permitted("0:0:0:0:0:0:0:1"));
		assertFalse(sso.permitted(null));
	}

	@Test
	public void blankListIsNoRestriction() {
		assertTrue(restricted("  ").permitted("203.0.113.7"));
		assertTrue(restricted(null).permitted("203.0.113.7"));
	}
}
