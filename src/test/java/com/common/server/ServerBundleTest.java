package com.common.server;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.common.utils.StringUtils;

public class ServerBundleTest {

	static HttpServletRequest requestIn(final Locale locale) {
		return (HttpServletRequest) Proxy.newProxyInstance(ServerBundleTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					if (method.getName().equals("getLocale"))
						return locale;
					throw new UnsupportedOperationException(method.getName());
				});
	}

	@Test
	public void registeredMessageKeepsItsUrlToken() {
		String text = ServerBundle.getMessage("Registered_Message");
		assertTrue(text.contains("$url"));
		assertTrue(StringUtils.replaceString(text, "$url", "http://acme.example").contains("http://acme.example"));
	}

	@Test
	public void requestLocaleFallsBackToTheDefaultTexts() {
		assertEquals("No data", ServerBundle.getMessage(requestIn(Locale.ENGLISH), "No_Data"));
		assertEquals("Alerts", ServerBundle.getMessage(requestIn(Locale.SIMPLIFIED_CHINESE), "Alerts"));
	}

	@Test
	public void errorMessageUsesBundleTextOrTheReasonAsGiven() {
		assertEquals("The customer \"Acme\" already exists.", ServerUtils.createErrorMessage("customer", "Acme", "Already_exists"));
		assertEquals("The connection \"\" Null value is not allowed",
				ServerUtils.createErrorMessage("connection", "", "Null value is not allowed"));
	}

	@Test
	public void replaceUrlPutsALink() {
		assertEquals("Open <a href=\"http://h/x?k=1\">http://h/x?k=1</a> now",
				ServerUtils.replaceURL("Open $url now", "$url", "http://h/x?k=1"));
	}
}
