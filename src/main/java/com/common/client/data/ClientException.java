package com.common.client.data;

import java.io.Serializable;

/** An error the server reports to the client with a message to show. */
public class ClientException extends RuntimeException implements Serializable {
	private static final long serialVersionUID = 1L;

	public ClientException() {
	}

	public ClientException(String message) {
		super(message);
	}
}
