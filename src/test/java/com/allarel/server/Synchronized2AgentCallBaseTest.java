package com.allarel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Synchronized2AgentCallBaseTest {

	/** A call whose agent answers from another thread, at once after the command is sent, or never. */
	static class Ping extends SyncCall {
		final String id;
		final boolean answered;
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

	/** The caller gets what another thread answers, even at once; a call nobody answers times out without result. */
	@Test
	public void theCallerGetsTheAnswerOrTimesOut() {
		for (boolean answered : new boolean[] {true, false}) {
			String id = Synchronized2AgentCallBase.INSTANCE.generateID();
			Ping ping = new Ping(id, answered);
			long start = System.currentTimeMillis();
			Synchronized2AgentCallBase.INSTANCE.waitForReturn(id, ping, answered ? 10000 : 300);
			long took = System.currentTimeMillis() - start;
			assertEquals(answered ? "pong " + id : null, ping.answer);
			assertTrue(answered ? took < 5000 : took >= 300);
		}
	}
}
