package com.fentenia.server;

import com.fentenia.data.EmailNotification;

import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Prepares the database when the web application starts: a new database gets its default customer and admin, and
 * the default customer its notification texts and rules (other customers get theirs when they are added).
 */
public class StartupListener implements ServletContextListener {
	@Override
	public void contextInitialized(ServletContextEvent event) {
		CustomerDao dao = DaoManager.getInstance().getCustomerDao();
		dao.checkDefaultCustomer();
		Map<String, EmailNotification> texts = dao.getGeneralNotifications(0, 0);
		if (texts != null && texts.isEmpty())
			dao.initNotificationRule(0);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}
}
