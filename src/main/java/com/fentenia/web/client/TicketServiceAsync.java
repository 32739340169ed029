/*
 * Client-side asynchronous counterpart of TicketService: requests for a ticket's comments and its
 * summary return at once, and their results reach the AsyncCallback.
 */
package com.fentenia.web.client;

import com.fentenia.data.Ticket;
import com.fentenia.web.client.data.ModelComment;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * Async twin of TicketService.
 */
public interface TicketServiceAsync {

	void getAllTicketComments(long ticketID, boolean visibleOnly, AsyncCallback<List<ModelComment>> callback);

	void getTicketSummary(long ticketID, AsyncCallback<Ticket> callback);
}
