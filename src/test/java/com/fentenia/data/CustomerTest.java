package com.fentenia.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.common.client.data.ClientException;
import com.common.server.DBUtils;
import com.fentenia.server.DaoManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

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

	private static Customer insertCustomer(long id) throws Exception {
		Connection conn = DBUtils.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("insert into customer_t (customer_id_c, customer_name_c, validated_c) values(?,?,1)");
			ps.setLong(1, id);
			ps.setString(2, "data1-" + id);
			ps.executeUpdate();
			ps.close();
		} finally {
			conn.close();
		}
		Customer c = new Customer();
		c.setId(id);
		return c;
	}

	@Test
	public void aCustomerIsFoundByEachOfItsDomainsAndNoOtherMayTakeThem() throws Exception {
		long n = System.nanoTime();
		String a = "a" + n + ".example", b = "b" + n + ".example";
		Customer first = insertCustomer(n);
		first.setDomains(a + ", " + b);
		assertTrue(DaoManager.getInstance().getCustomerDao().updateCustomerSettings(first));
		assertEquals(n, DaoManager.getInstance().getCustomerDao().getCustomerByDomain(b).getId());
		assertEquals(n, DaoManager.getInstance().getCustomerDao().getCustomerByDomain(a).getId());

		Customer second = insertCustomer(n + 1);
		second.setDomains("other" + n + ".example," + b);
		try {
			DaoManager.getInstance().getCustomerDao().updateCustomerSettings(second);
			fail("a domain of another customer was accepted");
		} catch (ClientException e) {
			// expected
		}
	}
}
