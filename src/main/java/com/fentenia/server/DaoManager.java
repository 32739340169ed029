/*
 * Gives out the help desk's data access objects from one lazily made instance. One CustomerDao
 * lives as long as the manager and is handed to every caller. Each getter for the other kinds
 * builds a new object bound to the customer id it is given.
 */
package com.fentenia.server;

/**
 * Hands out the help desk's DAOs: the customer DAO is shared, the others are bound to one customer.
 */
public class DaoManager {
	private static DaoManager _instance;

	private final CustomerDao _customerDao = new CustomerDao();

	private DaoManager() {
	}

	/**
	 * Synchronized so that two first callers cannot each make a manager and hand out different
	 * CustomerDao objects.
	 */
	public static synchronized DaoManager getInstance() {
		if (_instance == null) {
			_instance = new DaoManager();
		}
		return _instance;
	}

	public CustomerDao getCustomerDao() {
		return _customerDao;
	}

	public UserDao getUserDao(long customerID) {
		return new UserDao(customerID);
	}

	public PrefDao getPrefDao(long customerID) {
		return new PrefDao(customerID);
	}

	public TicketDao getTicketDao(long customerID) {
		return new TicketDao(customerID);
	}

	public DashboardDao getDashboardDao(long customerID) {
		return new DashboardDao(customerID);
	}

	public CategoryDao getCategoryDao(long customerID) {
		return new CategoryDao(customerID);
	}

	public FAQDao getFAQDao(long customerID) {
		return new FAQDao(customerID);
	}

	public LabelDao getLabelDao(long customerID) {
		return new LabelDao(customerID);
	}

	public EmailDao getEmailDao(long customerID) {
		return new EmailDao(customerID);
	}
}
