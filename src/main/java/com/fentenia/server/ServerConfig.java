package com.fentenia.server;

import com.common.server.CommonServlet;
import com.common.utils.FilePath;
import com.fentenia.data.User;

import java.io.File;

/**
 * Folders of the help desk server: the data folder of uploads (server home + "/data/") and the web data folder
 * (the web application's "data" folder) holding the files of customers and users that pages show.
 */
public class ServerConfig {
	private static ServerConfig _instance;

	private ServerConfig() {
	}

	public static synchronized ServerConfig getInstance() {
		if (_instance == null) {
			_instance = new ServerConfig();
		}
		return _instance;
	}

	/** The web application's folder, ending with "/". */
	public String getWebHome() {
		return CommonServlet.getConfig().getServerBasePath();
	}

	/** The folder uploads wait in, ending with "/"; an upload's name is relative to it. */
	public String getServerDataPath() {
		return CommonServlet.getConfig().getServerHome() + "/data/";
	}

	/** The web data folder of a customer (made when missing), e.g. for its logo. */
	public String getCustomWebDataPath(long customerID) {
		return mkdirs(getWebHome() + "data" + FilePath.getBaseDirectory(customerID));
	}

	/** The web data folder of a user (made when missing), e.g. for the picture. */
	public String getUserWebDataPath(User user) {
		return mkdirs(getCustomWebDataPath(user.getCustomerID()) + "/" + FilePath.getBaseDirectory(user.getId(), 3));
	}

	private static String mkdirs(String path) {
		new File(path).mkdirs();
		return path;
	}
}
