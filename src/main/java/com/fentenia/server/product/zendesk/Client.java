package com.fentenia.server.product.zendesk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

/**
 * Reads a Zendesk account over its XML API: GETs with basic authentication (the agent's e-mail and password) to the
 * address the user typed (https:// unless it names its scheme). Each answer is the XML that XMLParser reads.
 */
public class Client {
	private final String base;
	private final String authorization;

	public Client(String host, String user, String password) {
		String url = host.trim().contains("://") ? host.trim() : "https://" + host.trim();
		base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public String getViews() throws IOException {
		return get("/views.xml");
	}

	public String getGroups() throws IOException {
		return get("/groups.xml");
	}

	public String getOrganizations() throws IOException {
		return get("/organizations.xml");
	}

	public String getUsers() throws IOException {
		return get("/users.xml");
	}

	public String getTicketsByView(long viewId) throws IOException {
		return get("/views/" + viewId + "/tickets.xml");
	}

	private String get(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestProperty("Authorization", authorization);
		conn.setRequestProperty("Accept", "application/xml");
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(base + path + ": HTTP " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			try {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
