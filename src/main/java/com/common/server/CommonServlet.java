package com.common.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import com.common.client.data.AppEdition;
import com.fentenia.server.DaoManager;

/**
 * What every servlet of the server shares: the server's configuration, sessions and the licence.
 * <p>
 * The configuration is the properties file named by the system property {@value #CONFIG_PROPERTY}, by default
 * {@code ~/.helpdesk/server.properties}; a missing file or key takes the default:
 * <ul>
 * <li>{@code edition}: STANDARD or MSP (default STANDARD);</li>
 * <li>{@code hosted.edition}: true when the server is the hosted service (default false);</li>
 * <li>{@code server.base.path}: the folder of the web application, ending with "/" (default: the folder holding
 * WEB-INF/classes of this class);</li>
 * <li>{@code server.home}: the folder of the server's data, without a trailing "/" (default: the folder of the
 * configuration file).</li>
 * <li>{@code mail.host}: the mail server that holds the customers' mailboxes (default 127.0.0.1);</li>
 * <li>{@code mail.domain}: the domain of the customers' mailbox addresses (default localhost);</li>
 * <li>{@code mail.port}: the POP3 port the mail engine reads the mailboxes on (default POP3's own);</li>
 * <li>{@code ad.url}, {@code ad.base}, {@code ad.user}, {@code ad.password}: the directory server (Active Directory)
 * that users are imported from: its LDAP address (default ldap://127.0.0.1:389), the base of the search and the
 * account it is read with (default none).</li>
 * </ul>
 * A change of the file takes effect at the next call of getConfig.
 */
public class CommonServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	static Log _logger = LogFactory.getLog(CommonServlet.class);

	public static final String CONFIG_PROPERTY = "helpdesk.config";

	private static Config config;

	/**
	 * The server's configuration, read again when the system property names another file or the file has changed
	 * (so a settings file written while the server runs, e.g. by a test switching editions, takes effect).
	 */
	public static synchronized Config getConfig() {
		String file = System.getProperty(CONFIG_PROPERTY,
				System.getProperty("user.home") + File.separator + ".helpdesk" + File.separator + "server.properties");
		if (config == null || !config.file.equals(file) || config.modified != new File(file).lastModified())
			config = new Config(file);
		return config;
	}

	/** A new session of the request, which ends after the minutes of the global property session.timeout (default 30). */
	public static HttpSession createSession(HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		int minutes = 30;
		try {
			minutes = DaoManager.getInstance().getCustomerDao().getSessionTimeout();
		} catch (NamingException e) {
			_logger.error("", e);
		} catch (SQLException e) {
			_logger.error("", e);
		}
		session.setMaxInactiveInterval(minutes * 60);
		return session;
	}

	/**
	 * Applies the uploaded licence file (WEB-INF/conf/license.txt of the web application). No licence key exists,
	 * so every licence file is refused and the server keeps running unlicensed.
	 *
	 * @return whether the licence was applied: always false
	 */
	public static boolean applyLicense() {
		File file = new File(getConfig().getServerBasePath() + "WEB-INF/conf/license.txt");
		try {
			byte[] licence = Files.readAllBytes(file.toPath());
			_logger.warn("Licence file " + file + " (" + licence.length + " bytes) refused: the server runs unlicensed");
		} catch (IOException e) {
			_logger.warn("Licence file " + file + " cannot be read", e);
		}
		return false;
	}

	/** The server's configuration (see CommonServlet). */
	public static class Config {
		private final String file;
		private final Properties props = new Properties();
		private final long modified;

		Config(String file) {
			this.file = file;
			File f = new File(file);
			modified = f.lastModified();
			if (f.isFile()) {
				InputStream in = null;
				try {
					in = new FileInputStream(f);
					props.load(in);
				} catch (IOException e) {
					_logger.error("Cannot read " + file, e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							_logger.warn("", e);
						}
					}
				}
			}
		}

		public AppEdition.Edition getEdition() {
			return AppEdition.Edition.valueOf(props.getProperty("edition", "STANDARD").trim().toUpperCase());
		}

		public boolean isHostedEdition() {
			return Boolean.parseBoolean(props.getProperty("hosted.edition", "false").trim());
		}

		/** The address of the hosted help desk, ending with "/"; logins of the hosted edition are sent there. */
		public String getHostedUrl() {
			return props.getProperty("hosted.url", "https://www.helpdesk-host.example/desktop/").trim();
		}

		/** The folder of the web application, ending with "/". */
		public String getServerBasePath() {
			String path = props.getProperty("server.base.path");
			if (path == null) {
				try {
					// .../WEB-INF/classes/ (or .../WEB-INF/lib/x.jar) -> the web application's folder
					File classes = new File(CommonServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
					path = classes.getParentFile().getParent();
				} catch (URISyntaxException e) {
					throw new IllegalStateException(e);
				}
			}
			path = path.trim().replace('\\', '/');
			return path.endsWith("/") ? path : path + "/";
		}

		public String getMailHost() {
			return props.getProperty("mail.host", "127.0.0.1").trim();
		}

		public String getMailDomain() {
			return props.getProperty("mail.domain", "localhost").trim();
		}

		/** The mail server's POP3 port; -1: POP3's own. */
		public int getMailPort() {
			return Integer.parseInt(props.getProperty("mail.port", "-1").trim());
		}

		public String getAdUrl() {
			return props.getProperty("ad.url", "ldap://127.0.0.1:389").trim();
		}

		public String getAdBase() {
			return props.getProperty("ad.base", "").trim();
		}

		public String getAdUser() {
			return props.getProperty("ad.user", "").trim();
		}

		public String getAdPassword() {
			return props.getProperty("ad.password", "");
		}

		/** The folder of the server's data, without a trailing "/". */
		public String getServerHome() {
			String home = props.getProperty("server.home");
			if (home == null)
				home = new File(file).getAbsoluteFile().getParent();
			home = home.trim().replace('\\', '/');
			return home.endsWith("/") ? home.substring(0, home.length() - 1) : home;
		}
	}
}
