package com.vellelor.web.client;

import com.google.gwt.core.client.GWT;

/**
 * The home page's RPC service, made once (GWT.create) and shared by the page and its home panels.
 */
public class ServiceProvider {

    private static ServiceProvider instance;

    private VelleLorServiceAsync homeService;

    private ServiceProvider() {
    }

    public static ServiceProvider getInstance() {
        if (instance == null) {
            instance = new ServiceProvider();
        }
        return instance;
    }

    public VelleLorServiceAsync getHomeService() {
        if (homeService == null) {
            homeService = GWT.create(VelleLorService.class);
        }
        return homeService;
    }
}
