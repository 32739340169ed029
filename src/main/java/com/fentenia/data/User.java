package com.fentenia.data;

import com.common.client.data.TimeZoneData;
import com.common.client.data.UserEmail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A help desk account. Roles: 0 root, 1 admin, 2 technician, 3 end user. Shared with the GWT
 * client.
 */
public class User implements Serializable, Comparable<User> {
	private static final long serialVersionUID = 1L;

	/** the operator of the changes that ticket rules make */
	public static final User RULE = createSpecial(-2, "rule");
	/** stands for a ticket's requester, e.g. as the receiver of a notification */
	public static final User REQUESTER = createSpecial(-3, "requester");

	private long id;
	private long customerID;
	private String name;
	private String password;
	private String displayName;
	private int role;
	private List<UserEmail> emails;
	private UserEmail primaryEmail;
	private String phone;
	private String address;
	private String postCode;
	private String postLocalCode;
	private String language;
	private boolean validated;
	private boolean suspended;
	private Date registerDate;
	private Date lastLogin;
	private TimeZoneData timeZoneData;
	private String timezoneID;
	private int timezoneOffset;
	private long passwordExpireTime;
	private int sessionTimeout;
	private ArrayList<ReplyEmail> replyEmails;
	private List<Group> groups;
	private List<Organization> organizations;

	public User() {
	}

	private static User createSpecial(long id, String name) {
		User user = new User();
		user.id = id;
		user.name = name;
		return user;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public boolean isEndUser() {
		return role == 3;
	}

	public List<UserEmail> getEmails() {
		return emails;
	}

	/** The first address becomes the primary one. */
	public void setEmails(List<UserEmail> emails) {
		this.emails = emails;
		this.primaryEmail = emails == null || emails.isEmpty() ? null : emails.get(0);
	}

	/**
	 * Addresses as typed in a form or a CSV file, separated by commas, semicolons or blanks; the
	 * first becomes the primary one.
	 */
	public void setEmails(String emails) {
		List<UserEmail> list = new ArrayList<UserEmail>();
		if (emails != null) {
			for (String address : emails.split("[,;\\s]+")) {
				if (address.length() > 0) {
					UserEmail email = new UserEmail();
					email.setEmail(address);
					list.add(email);
				}
			}
		}
		setEmails(list);
	}

	public UserEmail getPrimaryEmail() {
		return primaryEmail;
	}

	public void setPrimaryEmail(UserEmail primaryEmail) {
		this.primaryEmail = primaryEmail;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getPostLocalCode() {
		return postLocalCode;
	}

	public void setPostLocalCode(String postLocalCode) {
		this.postLocalCode = postLocalCode;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public Date getRegisterDate() {
		return registerDate;
	}

	public void setRegisterDate(Date registerDate) {
		this.registerDate = registerDate;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	/** Also sets the zone ID that timezone-aware code reads (getTimezoneID). */
	public void setTimeZoneData(TimeZoneData timeZoneData) {
		this.timeZoneData = timeZoneData;
		if (timeZoneData != null && timeZoneData.getId() != null)
			this.timezoneID = timeZoneData.getId();
	}

	public String getTimezoneID() {
		return timezoneID;
	}

	public void setTimezoneID(String timezoneID) {
		this.timezoneID = timezoneID;
	}

	/** minutes */
	public int getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setTimezoneOffset(int timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}

	/** milliseconds; -1 (or 0) means the password never expires */
	public long getPasswordExpireTime() {
		return passwordExpireTime;
	}

	public void setPasswordExpireTime(long passwordExpireTime) {
		this.passwordExpireTime = passwordExpireTime;
	}

	/** True once the expiry time, when there is one, has been reached. */
	public boolean isPasswordExpired() {
		return passwordExpireTime > 0 && passwordExpireTime <= new Date().getTime();
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public void setReplyEmails(ArrayList<ReplyEmail> replyEmails) {
		this.replyEmails = replyEmails;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	public List<Organization> getOrganizations() {
		return organizations;
	}

	/** Takes any collection: the CSV import gives a set, the services a list. */
	public void setOrganizations(Collection<Organization> organizations) {
		this.organizations = organizations == null ? null : new ArrayList<Organization>(organizations);
	}

	/**
	 * Users with an ID (above 0) are the same user when their IDs are; users not stored yet (ID 0
	 * or below, e.g. read by name from an import) when ID and name are the same.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof User))
			return false;
		User other = (User) o;
		if (id != other.id)
			return false;
		if (id > 0)
			return true;
		return name == null ? other.name == null : name.equals(other.name);
	}

	@Override
	public int hashCode() {
		if (id > 0)
			return (int) (id ^ (id >>> 32));
		return name == null ? 0 : name.hashCode();
	}

	/** Orders by name ignoring case (users without a name first), then by ID. */
	@Override
	public int compareTo(User o) {
		if (o == null)
			return 1;
		if (name == null || o.name == null) {
			if (name != o.name)
				return name == null ? -1 : 1;
		} else {
			int c = name.compareToIgnoreCase(o.name);
			if (c == 0)
				c = name.compareTo(o.name);
			if (c != 0)
				return c;
		}
		return id < o.id ? -1 : (id == o.id ? 0 : 1);
	}
}
