/*
 * Client-side asynchronous counterpart of LabelService, with one void method per service method;
 * each result is delivered to the AsyncCallback passed last.
 */
package com.fentenia.web.client;

import com.fentenia.data.TicketLabel;
import com.fentenia.web.client.data.ModelTicketLabel;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Map;

/**
 * Async twin of LabelService.
 */
public interface LabelServiceAsync {

	void getLabels(AsyncCallback<List<TicketLabel>> callback);
	void deleteLabel(TicketLabel ticketLabel, AsyncCallback<String> callback);
	void addLabel(TicketLabel ticketLabel, AsyncCallback<TicketLabel> callback);
	void applyLabels(List<Long> labelIDs, List<Long> ticketIDs, AsyncCallback<String> callback);
	void sortLabels(Map<Long, Short> labels, AsyncCallback<String> callback);
	void getCustomerLabels(AsyncCallback<List<TicketLabel>> callback);
	/**
	 * This overload differs from the no-argument getLabels only by its assignee String, as in
	 * LabelService, so the generated proxy tells the two calls apart by their parameter types.
	 */
	void getLabels(String assignee, AsyncCallback<List<ModelTicketLabel>> callback);
}
