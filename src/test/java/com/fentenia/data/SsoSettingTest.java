/*
 * Checks SsoSetting.permitted against a list that mixes a single address with an inclusive dash
 * range. Both ends of the range pass, while their neighbours, another subnet and null fail. A
 * blank or null list lets every address through.
 */
package com.fentenia.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SsoSettingTest {

	private static SsoSetting restricted(String list) {
		SsoSetting sso = new SsoSetting();
		sso.setIpRange(list);
		return sso;
	}

	@Test
	public void rangesIncludeTheirEndsAndABlankListIsNoRestriction() {
		SsoSetting sso = restricted("10.0.0.5, 192.168.1.10-192.168.1.99");
		assertTrue(sso.permitted("192.168.1.10") && sso.permitted("192.168.1.99"));
		assertFalse(sso.permitted("192.168.1.9") || sso.permitted("192.168.1.100") || sso.permitted("192.168.2.50") || sso.permitted(null));
		assertTrue(restricted("  ").permitted("203.0.113.7"));
		assertTrue(restricted(null).permitted("203.0.113.7"));
	}
}
