/*
 * Every call resolves the session user and opens the PrefDao of that user's customer.
 * getPreferences pairs the user's personal preferences with the customer's. Both write methods
 * pass the section number and the object straight to the DAO and return its result. A missing user
 * or a null pref gives null.
 */
package com.fentenia.web.server;

import com.fentenia.data.PrefAdmin;
import com.fentenia.data.PrefEndUser;
import com.fentenia.data.PrefGlobal;
import com.fentenia.data.PrefPersonal;
import com.fentenia.data.PrefTechnician;
import com.fentenia.data.Preferences;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.server.PrefDao;
import com.fentenia.web.client.PrefService;

/**
 * The preferences of the signed-in user and its customer (helpdesk/pref). A user who never saved preferences gets
 * the empty ones of its role. Administrators (and the root) save the customer's.
 */
public class PrefServiceImpl extends RemoteServiceBase implements PrefService {
	private static final long serialVersionUID = 1L;

	public Preferences getPreferences() {
		User user = getUser();
		if (user == null)
			return null;
		PrefDao dao = DaoManager.getInstance().getPrefDao(user.getCustomerID());
		PrefPersonal personal = dao.getPrefPersonal(user.getId());
		if (personal == null) {
			// Role 1 gets a PrefAdmin, 2 a PrefTechnician, 3 a PrefEndUser, and any other role,
			// root's 0 included, a plain PrefPersonal. This default is returned only and is not
			// saved here.
			personal = user.getRole() == 1 ? new PrefAdmin() : user.getRole() == 2 ? new PrefTechnician()
					: user.getRole() == 3 ? new PrefEndUser() : new PrefPersonal();
		}
		Preferences preferences = new Preferences();
		preferences.setPrefPersonal(personal);
		preferences.setPrefCustomer(dao.getPrefCustomer());
		return preferences;
	}

	public PrefPersonal writePrefPersonal(int section, PrefPersonal pref) {
		User user = getUser();
		if (user == null || pref == null)
			return null;
		return DaoManager.getInstance().getPrefDao(user.getCustomerID()).writePrefPersonal(user.getId(), section, pref);
	}

	public PrefGlobal writePrefCustomer(int section, PrefGlobal pref) {
		User user = getUser();
		// A role above 1 returns null, so only roles 0 and 1 reach the DAO.
		if (user == null || user.getRole() > 1 || pref == null)
			return null;
		return DaoManager.getInstance().getPrefDao(user.getCustomerID()).writePrefCustomer(section, pref);
	}
}
