package com.fentenia.util;

import java.nio.charset.StandardCharsets;

/**
 * Codes the text of a validation link (e.g. customer, user, address and time of an e-mail validation) so that it
 * travels as one opaque hex token and comes back intact: strCode codes, strDecode gives the text back.
 */
public class SimpleEncrypt {
	private static final SimpleEncrypt _instance = new SimpleEncrypt();
	private static final byte[] KEY = "helpdesk-validation".getBytes(StandardCharsets.UTF_8);

	public static SimpleEncrypt getInstance() {
		return _instance;
	}

	public String strCode(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
			sb.append(String.format("%02x", (bytes[i] ^ KEY[i % KEY.length]) & 0xff));
		return sb.toString();
	}

	/** The text of a token made by strCode, or null when it is not one. */
	public String strDecode(String token) {
		if (token == null || token.length() % 2 != 0 || !token.matches("[0-9a-f]*"))
			return null;
		byte[] bytes = new byte[token.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (Integer.parseInt(token.substring(2 * i, 2 * i + 2), 16) ^ KEY[i % KEY.length]);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
