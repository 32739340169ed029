/*
 * Checks the rendezvous in Synchronized2AgentCallBase between a caller and another thread that
 * answers by id. waitForReturn, given an id from generateID, runs the call's preWait and then
 * blocks until returned(id, value) arrives or the timeout passes, handing the value, or null, to
 * postWait.
 */
package com.allarel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Synchronized2AgentCallBaseTest {

	/** A call whose agent answers from another thread, at once after the command is sent, or never. */
	static class Ping extends SyncCall {
		final String id;
		final boolean answered;
		/**
		 * Starts as "none", so the null asserted after a timeout shows that postWait ran with null
		 * rather than not at all.
		 */
		Object answer = "none";

		Ping(String id, boolean answered) {
			this.id = id;
			this.answered = answered;
		}

		public void preWait() {
			if (answered) {
				new Thread(new Runnable() {
					public void run() {
						Synchronized2AgentCallBase.INSTANCE.returned(id, "pong " + id);
					}
				}).start();
			}
		}

		protected void postWait(Object returned) {
			answer = returned;
		}
	}

	@Test
	public void theCallerGetsWhatAnotherThreadAnswersEvenAtOnceAndNothingWhenNobodyAnswers() {
		String id = Synchronized2AgentCallBase.INSTANCE.generateID();
		Ping ping = new Ping(id, true);
		long start = System.currentTimeMillis();
		Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, ping, 10000);
		assertEquals("pong " + id, ping.answer);
		// The 5000 ms bound shows the answer woke the waiter long before its 10000 ms timeout,
		// even though the answering thread may finish before waiting begins.
		assertTrue(System.currentTimeMillis() - start < 5000);

		id = Synchronized2AgentCallBase.INSTANCE.generateID();
		ping = new Ping(id, false);
		start = System.currentTimeMillis();
		Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, ping, 300);
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertNull(ping.answer);
	}

	@Test
	public void aCallThatTimedOutIsForgottenSoALateAnswerIsLost() {
		String id = Synchronized2AgentCallBase.INSTANCE.generateID();
		Ping ping = new Ping(id, false);
		Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, ping, 50);
		Synchronized2AgentCallBase.INSTANCE.returned(id, "late");
		// Once the wait has timed out, a returned value for that id must not reach the call.
		assertNull(ping.getResult());
	}
}
