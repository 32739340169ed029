/*
 * Client-side asynchronous counterpart of PrefService; the int section picks which part of the
 * preferences is saved, and the returned preferences reach the callback.
 */
package com.fentenia.web.client;

import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.Preferences;
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface PrefServiceAsync {

	void getPreferences(AsyncCallback<Preferences> callback);

	void writePrefPersonal(int section, PrefPersonal pref, AsyncCallback<PrefPersonal> callback);

	void writePrefCustomer(int section, PrefGlobal pref, AsyncCallback<PrefGlobal> callback);
}
