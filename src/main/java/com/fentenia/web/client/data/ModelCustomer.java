/*
 * Presents a Customer in GXT with its counts, storage, edition, site address, a formatted creation
 * date and a localized status. Equality and hashing use only the customer id, so two wrappers
 * around the same id behave as one in sets and maps. setCustomer must run first, because even
 * equals and hashCode read the held customer.
 */
package com.fentenia.web.client.data;

import com.extjs.gxt.ui.client.data.BeanModelTag;
import com.fentenia.data.Customer;
import com.fentenia.web.client.AppGlobal;
import com.fentenia.web.client.AppGlobal.DateFormat;

import java.io.Serializable;

public class ModelCustomer implements Serializable, BeanModelTag
{
	private Customer _customer;
	
	public ModelCustomer() {
		
	}
	
	public void setCustomer(Customer customer) {
		_customer = customer;
	}
	
	public Customer getCustomer() {
		return _customer;
	}
	
	public long getId() {
		return _customer.getId();
	}
	
	public String getName() {
		return _customer.getName();
	}
	
	/**
	 * Gives an empty string when no creation time is set; otherwise shows the time to the second.
	 */
	public String getCreateDate() {
		return _customer.getCreateTime() == null ? "" : AppGlobal.formatDate(_customer.getCreateTime(), DateFormat.YMD_HMS);
	}
	
	public int getNumUsers() {
		return _customer.getNumUsers();
	}
	
	public int getNumTickets()
	{
		return _customer.getNumTickets();
	}
	
	/**
	 * The site address shown is the customer's URL tail.
	 */
	public String getSiteAddress(){
		return _customer.getUrlTail();
	}
	
	public boolean getValidated() {
		return _customer.validated();
	}
	
	/**
	 * Always empty, since no customer field is read.
	 */
	public String getTimezone() {
		return "";
	}
	
	/**
	 * Status codes 0 to 2 map to localized labels, and any other code shows "unknown".
	 */
	public String getStatus() {
		switch (_customer.getStatus()) {
		case 0: // unverified
			return AppGlobal.getAppConstants().statusUnverified();
		case 1: // normal
			return AppGlobal.getAppConstants().statusNormal();
		case 2: // suspended
			return AppGlobal.getAppConstants().statusSuspended();
		}
		return AppGlobal.getAppConstants().unknown();
	}
	
	public long getUsedStorage() {
		return _customer.getUsedStorage();
	}
	
	public short getEdition() {
		return _customer.getEdition();
	}
	
	/**
	 * The instanceof test already rejects null. Both wrappers must hold a customer, because getId
	 * reads it.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ModelCustomer))
			return false;
		
		ModelCustomer mc = (ModelCustomer)o;
		return mc.getId() == getId();
	}
	
	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XOR of its high and low halves, so equal ids give
		// equal hashes, as equals needs.
		return (int) (getId() ^ (getId() >>> 32));
	}
}
