package com.fentenia.data;

import java.io.Serializable;

/**
 * Single sign-on setting of a customer: the secret shared with the remote site, and the addresses that may sign
 * in. The address restriction is a comma-separated list of IPv4 addresses and ranges ("10.0.0.5, 192.168.1.10-192.168.1.99");
 * an entry that is not IPv4 (e.g. an IPv6 address) matches only the same text. Null or blank means no restriction.
 */
public class SsoSetting implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sharedSecret;
	private String ipRenate;

	public SsoSetting() {
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	public void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

	public String getIpRange() {
		return ipRenate;
	}

	public void setIpRange(String ipRange) {
		this.ipRenate = ipRange;
	}

	/**
	 * @return true when the address is in the restriction list, or when there is no restriction
	 */
	public boolean permitted(String ip) {
		if (ipRenate == null || ipRenate.trim().length() == 0)
			return true;
		if (ip == null)
			return false;
		ip = ip.trim();
		long address = toNumber(ip);
		for (String entry : ipRenate.split(",")) {
			entry = entry.trim();
			if (entry.length() == 0)
				continue;
			int dash = entry.indexOf('-');
			if (dash > 0 && address >= 0) {
				long from = toNumber(entry.substring(0, dash).trim());
				long to = toNumber(entry.substring(dash + 1).trim());
				if (from >= 0 && to >= 0 && address >= from && address <= to)
					return true;
			} else if (address >= 0 && toNumber(entry) == address) {
				return true;
			} else if (entry.equalsIgnoreCase(ip)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the IPv4 address as a number, or -1 when the text is not one
	 */
	private static long toNumber(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4)
			return -1;
		long n = 0;
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3)
				return -1;
			for (int i = 0; i < part.length(); i++) {
				if (part.charAt(i) < '0' || part.charAt(i) > '9')
					return -1;
			}
			int b = Integer.parseInt(part);
			if (b > 255)
				return -1;
			n = n * 256 + b;
		}
		return n;
	}
}
