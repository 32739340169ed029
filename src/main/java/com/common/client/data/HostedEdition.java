package com.common.client.data;

/**
 * The edition a customer subscribes to on the hosted service (customer_t.edition_c): 0 free, 1 professional,
 * 2 enterprise, 3 trial. The free edition has no secure (https) access.
 */
public enum HostedEdition {
	FREE((short) 0, false), PROFESSIONAL((short) 1, true), ENTERPRISE((short) 2, true), TRIAL((short) 3, true);

	private final short code;
	private final boolean ssl;

	private HostedEdition(short code, boolean ssl) {
		this.code = code;
		this.ssl = ssl;
	}

	/** The edition of a code; an unknown code is the free edition. */
	public static HostedEdition getEdition(short code) {
		for (HostedEdition e : values()) {
			if (e.code == code)
				return e;
		}
		return FREE;
	}

	public boolean supportSSL() {
		return ssl;
	}
}
