package com.fentenia.web.client;

import com.google.gwt.core.client.GWT;

/** The help desk's RPC services, one proxy each (at helpdesk/<path>, see each interface's RemoteServiceRelativePath). */
public class ServiceProvider {
	private static final ServiceProvider instance = new ServiceProvider();

	private LoginServiceAsync loginService;
	private PrefServiceAsync prefService;

	public static ServiceProvider getInstance() {
		return instance;
	}

	public LoginServiceAsync getLoginService() {
		if (loginService == null) {
			loginService = GWT.create(LoginService.class);
		}
		return loginService;
	}

	public PrefServiceAsync getPrefService() {
		if (prefService == null) {
			prefService = GWT.create(PrefService.class);
		}
		return prefService;
	}
}
