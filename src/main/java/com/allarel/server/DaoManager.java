/*
 * Eagerly created singleton whose getters each build a new DAO bound to the given customer ID.
 * Nothing is cached, so every call returns a distinct object.
 */
package com.allarel.server;

/**
 * Hands out the desktop DAOs of one customer.
 */
public class DaoManager {
	private static final DaoManager _instance = new DaoManager();

	public static DaoManager getInstance() {
		return _instance;
	}

	public AgentDao getAgentDao(long customerID) {
		return new AgentDao(customerID);
	}

	public InventoryDao getInventoryDao(long customerID) {
		return new InventoryDao(customerID);
	}

	public TaskDao getTaskDao(long customerID) {
		return new TaskDao(customerID);
	}

	public AlertDao getAlertDao(long customerID) {
		return new AlertDao(customerID);
	}
}
