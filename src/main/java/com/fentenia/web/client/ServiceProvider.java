/*
 * Hands out one shared asynchronous proxy per help desk RPC service. The single instance is built
 * when the class loads. Each getter creates its proxy with GWT.create on its first call and keeps
 * it in a field, so every later call reuses the same proxy.
 */
package com.fentenia.web.client;

import com.google.gwt.core.client.GWT;

/** The help desk's RPC services, one proxy each (at helpdesk/<path>, see each interface's RemoteServiceRelativePath). */
public class ServiceProvider {
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final ServiceProvider instance = new ServiceProvider();

	/**
	 * Each proxy field stays null until its getter first runs.
	 */
	private LoginServiceAsync loginService;
	private PrefServiceAsync prefService;
	private MainServiceAsync mainService;
	private UserServiceAsync userService;
	private TicketServiceAsync ticketService;
	private FAQServiceAsync faqService;
	private ImportServiceAsync importService;

	public static ServiceProvider getInstance() {
		return instance;
	}

	public LoginServiceAsync getLoginService() {
		if (loginService == null) {
			// GWT.create on the synchronous interface yields the generated proxy, typed as its
			// async twin, which works only while the two interfaces match method for method.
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

	public MainServiceAsync getMainService() {
		if (mainService == null) {
			mainService = GWT.create(MainService.class);
		}
		return mainService;
	}

	public UserServiceAsync getUserService() {
		if (userService == null) {
			userService = GWT.create(UserService.class);
		}
		return userService;
	}

	public TicketServiceAsync getTicketService() {
		if (ticketService == null) {
			ticketService = GWT.create(TicketService.class);
		}
		return ticketService;
	}

	public FAQServiceAsync getFAQService() {
		if (faqService == null) {
			faqService = GWT.create(FAQService.class);
		}
		return faqService;
	}

	public ImportServiceAsync getImportService() {
		if (importService == null) {
			importService = GWT.create(ImportService.class);
		}
		return importService;
	}
}
