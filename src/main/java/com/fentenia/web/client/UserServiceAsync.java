/*
 * Client-side asynchronous counterpart of UserService for drafts; FAQPanel calls getDrafts and
 * filters the returned list itself.
 */
package com.fentenia.web.client;

import com.fentenia.data.Draft;
import com.fentenia.web.client.data.ModelDraft;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * Async twin of UserService.
 */
public interface UserServiceAsync {

	void addDraft(Draft draft, boolean update, AsyncCallback<Draft> callback);
	void getDrafts(AsyncCallback<List<ModelDraft>> callback);
}
