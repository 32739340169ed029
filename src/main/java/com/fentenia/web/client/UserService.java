package com.fentenia.web.client;

import com.fentenia.data.Draft;
import com.fentenia.web.client.data.ModelDraft;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;

/**
 * GWT RPC interface of the signed-in user's own things (UserServiceImpl), at helpdesk/user: its drafts.
 */
@RemoteServiceRelativePath("user")
public interface UserService extends RemoteService {

	/** Stores a new draft, or (update) the user's draft of the same id; null when there is none to update. */
	Draft addDraft(Draft draft, boolean update);
	/** The user's drafts, newest first. */
	List<ModelDraft> getDrafts();
}
