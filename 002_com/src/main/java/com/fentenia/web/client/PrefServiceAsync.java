package com.fentenia.web.client;

import com.fentenia.data.Preferences;
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface PrefServiceAsync {

	void getPreferences(AsyncCallback<Preferences> callback);
}
