package com.common.client.ui;

import com.common.client.data.AppEdition;
import com.common.client.data.Customer;
import com.common.client.data.HostedEdition;

/**
 * What the client knows of the server and the customer it works for: the edition of the server (given by
 * setAppEdition once the server told it) and the current customer.
 */
public class ClientState {
	private static final ClientState instance = new ClientState();

	private AppEdition appEdition;
	private Customer currentCustomer;

	public static ClientState getInstance() {
		return instance;
	}

	public void setAppEdition(AppEdition appEdition) {
		this.appEdition = appEdition;
	}

	public void setCurrentCustomer(Customer customer) {
		this.currentCustomer = customer;
	}

	/** Whether the server is the hosted service. */
	public boolean isHostedEdition() {
		return appEdition != null && appEdition.isHosted();
	}

	/** Whether the current customer is the root customer (id 0), the one that runs the server. */
	public boolean isRoot() {
		return currentCustomer != null && currentCustomer.getId() == 0;
	}

	/** Whether secure (https) access is allowed: always on an own server, by the customer's edition on the hosted service. */
	public boolean sslEnabled() {
		if (!isHostedEdition() || currentCustomer == null)
			return true;
		return HostedEdition.getEdition(currentCustomer.getEdition()).supportSSL();
	}
}
