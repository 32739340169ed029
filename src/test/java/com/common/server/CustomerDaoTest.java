/*
 * Checks that updateLastLogin creates the login row for a new id and overwrites an older stamp on
 * a later call.
 */
package com.common.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class CustomerDaoTest {

	@Test
	public void lastLoginIsRecordedAndMovesOn() throws Exception {
		long customerID = Dao.nextID();
		String lastLogin = "SELECT YEAR(last_login_c) = YEAR(NOW()) FROM customer_login_t WHERE customer_id_c=?";
		CustomerDao.getInstance().updateLastLogin(customerID);
		assertEquals(Arrays.asList("1"), rows(lastLogin, customerID));
		// Pushing the stamp back to a past year shows that the second call writes the current time
		// again.
		exec("UPDATE customer_login_t SET last_login_c='2001-01-01' WHERE customer_id_c=?", customerID);
		CustomerDao.getInstance().updateLastLogin(customerID);
		assertEquals(Arrays.asList("1"), rows(lastLogin, customerID));
	}
}
