package com.fentenia.web.client;

import com.fentenia.data.Preferences;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/** The preferences of the signed-in user and of its customer. */
@RemoteServiceRelativePath("pref")
public interface PrefService extends RemoteService {

	/** Null when nobody is signed in. */
	Preferences getPreferences();
}
