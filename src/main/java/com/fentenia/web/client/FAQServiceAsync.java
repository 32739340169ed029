/*
 * Client-side asynchronous counterpart of FAQService: each method mirrors one there with an
 * AsyncCallback appended and returns void, since the result reaches the callback once the server
 * answers.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.FAQ;
import com.fentenia.web.client.data.ModelFAQ;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Async twin of FAQService.
 */
public interface FAQServiceAsync {

	void getFAQs(PagingLoadConfig config, AsyncCallback<PagingLoadResult<ModelFAQ>> callback);
	void addFAQ(FAQ faq, AsyncCallback<FAQ> callback);
	void deleteFAQ(long id, AsyncCallback<String> callback);
	void getFAQ(long id, AsyncCallback<FAQ> callback);
}
