package com.fentenia.data;

import com.common.client.data.TimeZoneData;
import java.util.Date;

/**
 * A customer (tenant) of the help desk (a customer_t row). Status: 0 unverified, 1 normal, 2 suspended; a customer
 * is validated once it is no longer unverified. Edition: 0 free, 1 professional, 2 enterprise, 3 self-registered (30 days).
 * The domains (host_c) are kept as one comma-wrapped list (",a.example,b.example,") so that one domain can be
 * found with LIKE '%,domain,%'; setDomains() accepts any comma-separated text and stores it in that form.
 */
public class Customer extends com.common.client.data.Customer {
	private static final long serialVersionUID = 1L;

	private String name;
	private String dataSource;
	private short status;
	private TimeZoneData timeZoneData;
	private Date deadLine;
	private short maxStaffCount;
	private int additionalStorage;
	private boolean superCustomer;
	private boolean sub;
	private String domains;
	private String title;
	private String logo;
	private Date createTime;
	private int wbListType;
	private short passwordPolicy;
	private long usedStorage;
	private int numUsers;
	private int numTickets;

	public Customer() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public TimeZoneData getTimeZoneData() {
		return timeZoneData;
	}

	public void setTimeZoneData(TimeZoneData timeZoneData) {
		this.timeZoneData = timeZoneData;
	}

	public Date getDeadLine() {
		return deadLine;
	}

	public void setDeadLine(Date deadLine) {
		this.deadLine = deadLine;
	}

	public short getMaxStaffCount() {
		return maxStaffCount;
	}

	public void setMaxStaffCount(short maxStaffCount) {
		this.maxStaffCount = maxStaffCount;
	}

	public int getAdditionalStorage() {
		return additionalStorage;
	}

	public void setAdditionalStorage(int additionalStorage) {
		this.additionalStorage = additionalStorage;
	}

	public boolean isSuper() {
		return superCustomer;
	}

	public void setSuper(boolean superCustomer) {
		this.superCustomer = superCustomer;
	}

	public void setSub(boolean sub) {
		this.sub = sub;
	}

	public String getDomains() {
		return domains;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public int getWBListType() {
		return wbListType;
	}

	public void setWBListType(int wbListType) {
		this.wbListType = wbListType;
	}

	public void setPasswordPolicy(short passwordPolicy) {
		this.passwordPolicy = passwordPolicy;
	}

	public long getUsedStorage() {
		return usedStorage;
	}

	public void setUsedStorage(long usedStorage) {
		this.usedStorage = usedStorage;
	}

	public int getNumUsers() {
		return numUsers;
	}

	public void setNumUsers(int numUsers) {
		this.numUsers = numUsers;
	}

	public int getNumTickets() {
		return numTickets;
	}

	public void setNumTickets(int numTickets) {
		this.numTickets = numTickets;
	}

	/**
	 * Stores the domains as ",a,b," (entries trimmed, empty ones dropped); null stays null and text without any
	 * domain becomes "".
	 */
	public void setDomains(String domains) {
		if (domains == null) {
			this.domains = null;
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String d : domains.split(",")) {
			d = d.trim();
			if (d.length() > 0)
				sb.append(',').append(d);
		}
		this.domains = sb.length() == 0 ? "" : sb.append(',').toString();
	}

	/**
	 * @return the domains one by one, empty when there are none
	 */
	public String[] getDomainArray() {
		if (domains == null || domains.length() < 2)
			return new String[0];
		return domains.substring(1, domains.length() - 1).split(",");
	}

	/**
	 * @return true unless the customer is still unverified (status 0)
	 */
	public boolean validated() {
		return status != 0;
	}
}
