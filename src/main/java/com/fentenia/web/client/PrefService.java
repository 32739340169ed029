package com.fentenia.web.client;

import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.Preferences;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/** The preferences of the signed-in user and of its customer. */
@RemoteServiceRelativePath("pref")
public interface PrefService extends RemoteService {

	/** Null when nobody is signed in. */
	Preferences getPreferences();

	/** Saves a section of the signed-in user's preferences: 0 general, 1 appearance, 2 dashboard, else all. */
	PrefPersonal writePrefPersonal(int section, PrefPersonal pref);

	/** Saves a section of its customer's preferences (administrators): 0 general, 1 permission, 2 customer settings. */
	PrefGlobal writePrefCustomer(int section, PrefGlobal pref);
}
