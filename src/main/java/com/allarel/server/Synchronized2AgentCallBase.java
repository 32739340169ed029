package com.allarel.server;

import com.common.server.Dao;
import com.common.utils.SimpleIDGenerator;

import java.util.Hashtable;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class Synchronized2AgentCallBase {
	static Log _logger = LogFactory.getLog(Synchronized2AgentCallBase.class);

	public static final Synchronized2AgentCallBase INSTANCE = new Synchronized2AgentCallBase();

	private Hashtable<String, SyncCall> _map = new Hashtable<String, SyncCall>();
	/**
	 * producer of send ID
	 */
	private SimpleIDGenerator _idGenerator = new SimpleIDGenerator();

	/**
	 * registers the call under its ID and waits for the callback
	 * 
	 * @param syncCall
	 * @param maxWaitTime
	 *            millis second
	 */
	public void waitForReturn(String wakeUpID, SyncCall syncCall, long maxWaitTime) {
		// Registering and preWait run under syncCall's monitor, so returned() cannot notify before
		// wait starts; wait releases it. A maxWaitTime of 0 waits without limit.
		synchronized (syncCall) {
			_logger.info("add blocking call: " + wakeUpID);
			_map.put(wakeUpID, syncCall);
			syncCall.preWait();
			try {
				System.out.println(Thread.currentThread().getName() + " blocked.............");
				syncCall.wait(maxWaitTime);
				System.out.println(Thread.currentThread().getName() + " unlocked------------");
			} catch (InterruptedException e) {
				_logger.error("error", e);
			}
			// Runs after notification, timeout or interrupt alike; the entry is removed in each
			// case, so a later answer is dropped.
			_map.remove(wakeUpID);
			syncCall.postWait();
		}
	}

	/**
	 * to notify the blocking call
	 * 
	 * @param wakeUpID blocking call ID.
	 * @param result return of task
	 */
	public void returned(String wakeUpID, Object result) {
		SyncCall syncCall = _map.get(wakeUpID);
		if (syncCall != null) {
			synchronized (syncCall) {
				syncCall.notify(result);
				_map.remove(wakeUpID);
				_logger.info("remove blocking call: " + wakeUpID);
			}
		} else {
			// Results for unknown or already-removed IDs are dropped.
			_logger.info("lost call: " + wakeUpID);
		}
	}

	public String generateID() {
		return "" + Dao.nextID();
	}
}
