/*
 * Drafts are stored under the signed-in user's ID in his customer's UserDao. A missing session
 * user, or a null draft, gives null.
 */
package com.fentenia.web.server;

import com.fentenia.data.Draft;
import com.fentenia.data.User;
import com.fentenia.server.DaoManager;
import com.fentenia.web.client.UserService;
import com.fentenia.web.client.data.ModelDraft;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's drafts (helpdesk/user).
 */
public class UserServiceImpl extends RemoteServiceBase implements UserService {
	private static final long serialVersionUID = 1L;

	public Draft addDraft(Draft draft, boolean update) {
		User user = getUser();
		if (user == null || draft == null)
			return null;
		// The update flag is passed through to the DAO unchanged.
		return DaoManager.getInstance().getUserDao(user.getCustomerID()).addDraft(user.getId(), draft, update);
	}

	public List<ModelDraft> getDrafts() {
		User user = getUser();
		if (user == null)
			return null;
		List<ModelDraft> models = new ArrayList<ModelDraft>();
		for (Draft draft : DaoManager.getInstance().getUserDao(user.getCustomerID()).getDrafts(user.getId())) {
			ModelDraft model = new ModelDraft();
			model.setDraft(draft);
			models.add(model);
		}
		return models;
	}
}
