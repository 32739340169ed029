package com.vellelor.web.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeData;

import java.util.List;
import java.util.Map;

/**
 * Async pair of VelleLorService. Each method mirrors one there, with an AsyncCallback of its
 * return type as the last parameter.
 */
public interface VelleLorServiceAsync {

    void requiredData(Map<String, String> parameter, AsyncCallback<HomeData> callback) throws IllegalArgumentException;

    void logout(AsyncCallback<String> callback);

    void getEditionInfo(AsyncCallback<Map<String, String>> asyncCallback);

    void getSummary(AsyncCallback<Map<String, String>> asyncCallback);

    void getNews(AsyncCallback<List<Announcement>> asyncCallback);

    void getAnnouncement(Announcement anno, AsyncCallback<Announcement> asyncCallback);

    void getCustomerInfo(AsyncCallback<Map<String, String>> asyncCallback);

    void getWelcome(AsyncCallback<Announcement> asyncCallback);
}
