package com.fentenia.server.mail;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mail engine of the help desk: keeps the customers whose mailboxes are checked for new mail.
 * Reading the mailboxes into tickets is not part of this tree yet.
 */
public class EmailEngine {
	private static final EmailEngine _instance = new EmailEngine();

	private final Set<Long> _customers = ConcurrentHashMap.newKeySet();
	private volatile boolean _stopped;

	public static EmailEngine getInstance() {
		return _instance;
	}

	public void scheduleCheckMail(long customerId) {
		if (!_stopped)
			_customers.add(customerId);
	}

	public void stop() {
		_stopped = true;
		_customers.clear();
	}
}
