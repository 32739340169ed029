package com.fentenia.server;

import com.common.client.data.AppEdition;
import com.common.server.CommonServlet;
import com.common.server.Dao;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Settings of the help desk server: its edition (from the server's configuration), whether it works together with
 * the PC inventory desktop, and its address for links in mails (global properties).
 */
public class ServerSettings {
	static Log _logger = LogFactory.getLog(ServerSettings.class);

	private static ServerSettings _instance;

	private ServerSettings() {
	}

	public static synchronized ServerSettings getInstance() {
		if (_instance == null) {
			_instance = new ServerSettings();
		}
		return _instance;
	}

	public AppEdition.Edition getEdition() {
		return CommonServlet.getConfig().getEdition();
	}

	/** Whether the help desk works bound to the PC inventory desktop (global property desktop.binding). */
	public boolean workingWithDesktop() {
		return "true".equalsIgnoreCase(property("desktop.binding"));
	}

	/** The address of the help desk, ending with "/", made of the site's host and port (site.server, site.port). */
	public String getServerHome() {
		String server = property("site.server");
		String port = property("site.port");
		return "http://" + (server == null ? "localhost" : server) + (port == null || "80".equals(port) ? "" : ":" + port) + "/";
	}

	private static String property(String key) {
		try {
			return Dao.getProperty(key);
		} catch (Exception e) {
			_logger.error("", e);
			return null;
		}
	}
}
