package com.fentenia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CustomerTest {

	@Test
	public void domainsAreStoredCommaWrappedForTheLikeLookup() {
		Customer c = new Customer();
		c.setDomains(" a.example ,, b.example");
		assertEquals(",a.example,b.example,", c.getDomains());
		assertTrue(c.getDomains().contains(",b.example,"));
		assertArrayEquals(new String[] { "a.example", "b.example" }, c.getDomainArray());

		// the stored form reads back unchanged
		c.setDomains(",a.example,b.example,");
		assertEquals(",a.example,b.example,", c.getDomains());
	}

	@Test
	public void noDomainsGiveAnEmptyArray() {
		Customer c = new Customer();
		assertEquals(0, c.getDomainArray().length);
		c.setDomains(null);
		assertNull(c.getDomains());
		c.setDomains(" , ");
		assertEquals("", c.getDomains());
		assertEquals(0, c.getDomainArray().length);
	}

	@Test
	public void onlyAnUnverifiedCustomerIsNotValidated() {
		Customer c = new Customer();
		c.setStatus((short) 0);
		assertFalse(c.validated());
		c.setStatus((short) 1);
		assertTrue(c.validated());
		c.setStatus((short) 2);
		assertTrue(c.validated());
	}
}
