/*
 * Inserts a customer whose data source name matches nothing and expects Dao4Customer to fail with
 * SQLException once a connection is asked for.
 */
package com.common.server;

import static com.fentenia.server.TicketTestSupport.exec;

import java.sql.SQLException;

import org.junit.Test;

public class Dao4CustomerTest {

	@Test(expected = SQLException.class)
	public void customerOfAnUnknownDataSourceFailsWithSqlException() throws Exception {
		long id = Dao.nextID();
		exec("INSERT INTO customer_t (CUSTOMER_ID_C, CUSTOMER_NAME_C, DATASOURCE_C, URL_TAIL_C) VALUES (?,?,?,?)", id, "dao4customer" + id, "nowhere", "tail" + id);
		new Dao4Customer(id).getConnection();
	}
}
