/*
 * Declares the synchronous RPC contract for FAQs that the server implements; GWT requires
 * FAQServiceAsync to mirror each method here with the same name and parameters plus a trailing
 * callback.
 */
package com.fentenia.web.client;

import com.extjs.gxt.ui.client.data.PagingLoadConfig;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.fentenia.data.FAQ;
import com.fentenia.web.client.data.ModelFAQ;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * GWT RPC interface of the FAQs (FAQServiceImpl), at helpdesk/faq.
 */
@RemoteServiceRelativePath("faq")
public interface FAQService extends RemoteService {

	PagingLoadResult<ModelFAQ> getFAQs(PagingLoadConfig config);
	FAQ addFAQ(FAQ faq);
	String deleteFAQ(long id);
	FAQ getFAQ(long id);
}
