/*
 * Plain serializable holder that the home service's requiredData fills and the browser reads to
 * build the home page: edition flags, the customer's id, name, title and logo, and the signed-in
 * user's name and role. requiredData sets the edition flags first and the customer fields only
 * once a customer is found, so with no customer customerId stays 0 and the strings stay null.
 */
package com.vellelor.web.shared;

import java.io.Serializable;

/**
 * What the home page needs to build itself: the signed-in user's role, the edition, the customer and its header
 * look. A null logo means the bundled logo; null colours keep the page's own.
 */
public class HomeData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	/**
	 * True only when the session's user belongs to the named customer; user and the role flags are
	 * set together with it and otherwise keep their defaults.
	 */
	private boolean login;
	private boolean msp;
	/**
	 * root, admin and agent mirror user roles 0, 1 and 2, so at most one of them is true; end is
	 * taken from the user's own end-user flag.
	 */
	private boolean root;
	private boolean end;
	private boolean admin;
	private boolean agent;
	private boolean hostEdition;
	/**
	 * Copied from ServerSettings' workingWithDesktop.
	 */
	private boolean binding;
	private String headerBackgroundColor;
	private String headerTextColor;
	private String logo;
	private long customerId;
	private String user;
	private String customer;

	public HomeData() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public boolean isMsp() {
		return msp;
	}

	public void setMsp(boolean msp) {
		this.msp = msp;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public boolean isEnd() {
		return end;
	}

	public void setEnd(boolean end) {
		this.end = end;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isAgent() {
		return agent;
	}

	public void setAgent(boolean agent) {
		this.agent = agent;
	}

	public boolean isHostEdition() {
		return hostEdition;
	}

	public void setHostEdition(boolean hostEdition) {
		this.hostEdition = hostEdition;
	}

	public boolean isBinding() {
		return binding;
	}

	public void setBinding(boolean binding) {
		this.binding = binding;
	}

	public String getHeaderBackgroundColor() {
		return headerBackgroundColor;
	}

	public String getHeaderTextColor() {
		return headerTextColor;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}
}
