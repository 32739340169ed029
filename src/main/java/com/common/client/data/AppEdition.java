package com.common.client.data;

import java.io.Serializable;

/** The edition the server runs as (a setting of its configuration): standard or MSP, hosted or not. */
public class AppEdition implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Edition {
		STANDARD, MSP
	}

	private Edition edition;
	private boolean hosted;

	public AppEdition() {
	}

	public AppEdition(Edition edition, boolean hosted) {
		this.edition = edition;
		this.hosted = hosted;
	}

	public boolean isStandard() {
		return edition == Edition.STANDARD;
	}

	public boolean isMsp() {
		return edition == Edition.MSP;
	}

	/** Whether the server is the hosted service (customers subscribe to editions of it). */
	public boolean isHosted() {
		return hosted;
	}
}
