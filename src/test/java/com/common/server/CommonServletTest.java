package com.common.server;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CommonServletTest {
	private File dir;
	private String oldConfig;

	@Before
	public void config() throws Exception {
		dir = Files.createTempDirectory("common-config").toFile();
		File conf = new File(dir, "server.properties");
		FileWriter w = new FileWriter(conf);
		w.write("hosted.edition=true\nedition=MSP\nserver.base.path=" + dir.getPath() + "\nserver.home=" + dir.getPath() + "/home/\n");
		w.close();
		oldConfig = System.setProperty(CommonServlet.CONFIG_PROPERTY, conf.getPath());
	}

	@After
	public void restore() {
		org.apache.commons.io.FileUtils.deleteQuietly(dir);
		if (oldConfig == null)
			System.clearProperty(CommonServlet.CONFIG_PROPERTY);
		else
			System.setProperty(CommonServlet.CONFIG_PROPERTY, oldConfig);
	}

	@Test
	public void configIsReadFromTheNamedFile() {
		CommonServlet.Config config = CommonServlet.getConfig();
		assertTrue(config.isHostedEdition());
		assertEquals(com.common.client.data.AppEdition.Edition.MSP, config.getEdition());
		assertEquals(dir.getPath().replace('\\', '/') + "/", config.getServerBasePath());
		assertEquals(dir.getPath().replace('\\', '/') + "/home", config.getServerHome());
	}

	@Test
	public void missingConfigFileGivesDefaults() {
		System.setProperty(CommonServlet.CONFIG_PROPERTY, new File(dir, "none.properties").getPath());
		CommonServlet.Config config = CommonServlet.getConfig();
		assertFalse(config.isHostedEdition());
		assertEquals(com.common.client.data.AppEdition.Edition.STANDARD, config.getEdition());
		assertEquals(dir.getPath().replace('\\', '/'), config.getServerHome());
		assertTrue(config.getServerBasePath().endsWith("/"));
	}

	@Test
	public void uploadedLicenceIsRefused() throws Exception {
		File conf = new File(dir, "WEB-INF/conf");
		conf.mkdirs();
		FileWriter w = new FileWriter(new File(conf, "license.txt"));
		w.write("LICENSEE=Acme\nKEY=0123456789ABCDEF\n");
		w.close();
		assertFalse(CommonServlet.applyLicense());
	}

	@Test
	public void sessionEndsAfterTheConfiguredTimeout() throws Exception {
		String old = Dao.getProperty("session.timeout");
		final int[] interval = {0};
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
					if (method.getName().equals("setMaxInactiveInterval"))
						interval[0] = (Integer) args[0];
					return null;
				});
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					if (method.getName().equals("getSession") && Boolean.TRUE.equals(args[0]))
						return session;
					throw new UnsupportedOperationException(method.getName());
				});
		try {
			Dao.setProperty("session.timeout", "45");
			assertSame(session, CommonServlet.createSession(request));
			assertEquals(45 * 60, interval[0]);
		} finally {
			Dao.setProperty("session.timeout", old == null ? "30" : old);
		}
	}
}
