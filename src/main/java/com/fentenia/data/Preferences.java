/*
 * Bundles the two preference sets a signed-in user needs: the user's own PrefPersonal and the
 * customer's PrefGlobal. Both start null and nothing here builds defaults, so reading before
 * setting yields null.
 */
package com.fentenia.data;

import java.io.Serializable;

/**
 * The preferences a signed-in user needs: the user's own and the customer's.
 */
public class Preferences implements Serializable {
	private static final long serialVersionUID = 1L;

	private PrefPersonal prefPersonal;
	private PrefGlobal prefCustomer;

	public Preferences() {
	}

	public PrefPersonal getPrefPersonal() {
		return prefPersonal;
	}

	public void setPrefPersonal(PrefPersonal prefPersonal) {
		this.prefPersonal = prefPersonal;
	}

	public PrefGlobal getPrefCustomer() {
		return prefCustomer;
	}

	public void setPrefCustomer(PrefGlobal prefCustomer) {
		this.prefCustomer = prefCustomer;
	}
}
