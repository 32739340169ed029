/*
 * Exercises two static servlet helpers: licence handling for a license.txt written under the test
 * configuration home, and session creation, which takes its timeout from a stored property.
 */
package com.common.server;

import static com.fentenia.server.TicketTestSupport.*;
import static org.junit.Assert.*;

import com.fentenia.server.TicketTestSupport.Call;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class CommonServletTest {

	@Test
	public void uploadedLicenceIsRefused() throws Exception {
		File conf = new File(useConfig(""), "web/WEB-INF/conf");
		try {
			conf.mkdirs();
			FileWriter w = new FileWriter(new File(conf, "license.txt"));
			w.write("LICENSEE=Acme\nKEY=0123456789ABCDEF\n");
			w.close();
			// A licence written this way is expected to be rejected, so applyLicense reports
			// false.
			assertFalse(CommonServlet.applyLicense());
		} finally {
			restoreHome();
		}
	}

	@Test
	public void sessionEndsAfterTheConfiguredTimeout() throws Exception {
		String old = Dao.getProperty("session.timeout");
		Call call = new Call();
		try {
			Dao.setProperty("session.timeout", "45");
			CommonServlet.createSession(call.request("POST"));
			// The property is in minutes and the session timeout in seconds, so 45 becomes 2700.
			assertEquals(45 * 60, call.sessionTimeout);
		} finally {
			// Puts back the earlier value, or 30 when none was stored, so later tests see a normal
			// timeout.
			Dao.setProperty("session.timeout", old == null ? "30" : old);
		}
	}
}
