/*
 * Carries the account owner's contact, company and service dates as plain fields; setters store
 * values unchecked and getters return them as stored, null for any text or date never set.
 */
package com.fentenia.data;

import java.io.Serializable;
import java.util.Date;

/**
 * The account owner of a customer (one fm_customer_account row): contact, company and service period.
 */
public class AccountOwner implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized owners readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The customer id stays 0 until setCustomerId is called.
	 */
	private long customerId;
	private String email;
	private String phone;
	private String country;
	private String vat;
	private String address;
	private String companyName;
	private String companyUrl;
	/**
	 * The service period's start and end are kept as the caller's Date objects, not copies, so a
	 * later change to a passed Date shows through the getters.
	 */
	private Date serviceFrom;
	private Date serviceTo;

	public AccountOwner() {
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getVat() {
		return vat;
	}

	public void setVat(String vat) {
		this.vat = vat;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyUrl() {
		return companyUrl;
	}

	public void setCompanyUrl(String companyUrl) {
		this.companyUrl = companyUrl;
	}

	public Date getServiceFrom() {
		return serviceFrom;
	}

	public void setServiceFrom(Date serviceFrom) {
		this.serviceFrom = serviceFrom;
	}

	public Date getServiceTo() {
		return serviceTo;
	}

	public void setServiceTo(Date serviceTo) {
		this.serviceTo = serviceTo;
	}
}
