package com.fentenia.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Background worker of the ticket jobs: each customer it is told about gets its solved tickets closed now and then
 * every hour. Stopped when the program shuts down.
 */
public class TicketWorker {
	private static final Log _logger = LogFactory.getLog(TicketWorker.class);
	private static final TicketWorker _instance = new TicketWorker();

	private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "TicketWorker");
		t.setDaemon(true);
		return t;
	});
	private final Map<Long, ScheduledFuture<?>> _tasks = new ConcurrentHashMap<Long, ScheduledFuture<?>>();

	public static TicketWorker getInstance() {
		return _instance;
	}

	public void update(final long customerId) {
		ScheduledFuture<?> old = _tasks.put(customerId, _executor.scheduleWithFixedDelay(() -> {
			try {
				DaoManager.getInstance().getTicketDao(customerId).closeSolvedTickets();
			} catch (RuntimeException e) {
				_logger.warn("closing solved tickets of customer " + customerId + " failed", e);
			}
		}, 0, 1, TimeUnit.HOURS));
		if (old != null)
			old.cancel(false);
	}

	public void stop() {
		_executor.shutdownNow();
	}
}
