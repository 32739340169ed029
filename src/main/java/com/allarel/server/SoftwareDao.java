/*
 * Abstract contract for per-customer software, patch and licence queries. Subclasses supply the
 * SQL for a given database, and the constructor hands the customer ID to Dao4Customer. Paged
 * methods take a GXT PagingLoadConfig and return a PagingLoadResult.
 */
package com.allarel.server;

import com.allarel.inventory.CustomerPatchInfo;
import com.allarel.inventory.CustomerSoftwareInfo;
import com.common.server.Dao4Customer;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;

import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * The customer's installed software, patches and software licences; the SQL is per database.
 */
public abstract class SoftwareDao extends Dao4Customer {

	public SoftwareDao(long customerID) {
		super(customerID);
	}

	public abstract PagingLoadResult<CustomerSoftwareInfo> getSoftwares(PagingLoadConfig config)
			throws NamingException, SQLException;

	public abstract PagingLoadResult<CustomerPatchInfo> getPatches(PagingLoadConfig config)
			throws NamingException, SQLException;

	/**
	 * A plain count beside the paged getSoftwares, declared with the same exception types.
	 */
	public abstract long getSoftwaresCount() throws SQLException, NamingException;

	/**
	 * type 1: fewer licences than installs, 2: more, 3: as many.
	 */
	public abstract long getSoftwareCountByLicenseCountType(int type) throws NamingException, SQLException;

	/**
	 * Count that pairs with getExpireLicensedSoftwares, which returns the matching rows page by
	 * page.
	 */
	public abstract long getExpireLicensedSoftwareCount() throws NamingException, SQLException;

	/**
	 * type uses the same 1, 2, 3 coding as getSoftwareCountByLicenseCountType, so a count and its
	 * page refer to the same selection.
	 */
	public abstract PagingLoadResult<CustomerSoftwareInfo> getSoftwaresByLicenseCountType(PagingLoadConfig config,
			int type) throws NamingException, SQLException;

	/**
	 * Paged, unlike getExpireLicensedSoftwareCount, and it adds no licence type argument.
	 */
	public abstract PagingLoadResult<CustomerSoftwareInfo> getExpireLicensedSoftwares(PagingLoadConfig config)
			throws NamingException, SQLException;
}
