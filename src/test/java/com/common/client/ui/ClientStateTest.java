/*
 * Checks that a hosted edition turns secure access off for a customer of edition 0 and back on for
 * editions 1 and 3, while a non-hosted edition keeps it on throughout.
 */
package com.common.client.ui;

import static org.junit.Assert.*;

import org.junit.Test;

import com.common.client.data.AppEdition;
import com.common.client.data.Customer;

public class ClientStateTest {

	@Test
	public void secureAccessFollowsTheHostedEditionOfTheCustomer() {
		ClientState state = ClientState.getInstance();
		Customer customer = new Customer();
		customer.setId(7);
		customer.setEdition((short) 0);
		state.setCurrentCustomer(customer);

		state.setAppEdition(new AppEdition(AppEdition.Edition.MSP, false));
		assertFalse(state.isHostedEdition());
		assertTrue(state.sslEnabled());

		state.setAppEdition(new AppEdition(AppEdition.Edition.MSP, true));
		assertTrue(state.isHostedEdition());
		assertFalse(state.sslEnabled());
		assertFalse(state.isRoot());
		// The customer is changed after it was handed to the state, so the state is expected to
		// read its edition at call time.
		customer.setEdition((short) 1);
		assertTrue(state.sslEnabled());
		customer.setEdition((short) 3);
		assertTrue(state.sslEnabled());
	}
}
