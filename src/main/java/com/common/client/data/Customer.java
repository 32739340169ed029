package com.common.client.data;

import java.io.Serializable;

/**
 * A customer (tenant) of the server as the shared code knows it: its id, the tail of its URL (?c=...) and the
 * edition it subscribes to on the hosted service (see HostedEdition).
 */
public class Customer implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private String urlTail;
	private short edition;

	public Customer() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrlTail() {
		return urlTail;
	}

	public void setUrlTail(String urlTail) {
		this.urlTail = urlTail;
	}

	public short getEdition() {
		return edition;
	}

	public void setEdition(short edition) {
		this.edition = edition;
	}
}
