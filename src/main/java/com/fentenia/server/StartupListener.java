package com.fentenia.server;

import com.fentenia.data.Customer;
import com.fentenia.data.EmailNotification;
import com.fentenia.server.mail.EmailEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Prepares the database when the web application starts: a new database gets its default customer and admin, and
 * the default customer its notification texts and rules (other customers get theirs when they are added). Every
 * existing customer is handed to the background workers and the mail engine, as a new one is when it is added.
 */
public class StartupListener implements ServletContextListener {
	@Override
	public void contextInitialized(ServletContextEvent event) {
		CustomerDao dao = DaoManager.getInstance().getCustomerDao();
		dao.checkDefaultCustomer();
		Map<String, EmailNotification> texts = dao.getGeneralNotifications(0, 0);
		if (texts != null && texts.isEmpty())
			dao.initNotificationRule(0);
		List<Customer> customers = new ArrayList<Customer>();
		Map<String, String> all = new HashMap<String, String>();
		all.put("start", "0");
		all.put("limit", String.valueOf(Integer.MAX_VALUE));
		dao.getCustomers(all, customers, null, false);
		Customer first = dao.getCustomer(0);
		if (first != null)
			customers.add(0, first);
		for (Customer customer : customers) {
			TicketWorker.getInstance().update(customer.getId());
			EmailEngine.getInstance().scheduleCheckMail(customer.getId());
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}
}
